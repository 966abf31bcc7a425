package com.google.android.clock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.android.launcher3.FastBitmapDrawable;

import java.util.Calendar;

/**
 * An icon pack's clock: a layer drawable whose hour, minute and second layers are turned by
 * their level, in minutes for the hour hand (0..720) and in units for the others (0..60), from
 * the time that the drawable shows unturned.
 */
public class CustomIconClock {

    public CustomIconClock(Context context) {
    }

    public static class Metadata {

        final int hourLayerIndex;
        final int minuteLayerIndex;
        final int secondLayerIndex;
        final int defaultHour;
        final int defaultMinute;
        final int defaultSecond;

        public Metadata(int hourLayerIndex, int minuteLayerIndex, int secondLayerIndex,
                int defaultHour, int defaultMinute, int defaultSecond) {
            this.hourLayerIndex = hourLayerIndex;
            this.minuteLayerIndex = minuteLayerIndex;
            this.secondLayerIndex = secondLayerIndex;
            this.defaultHour = defaultHour;
            this.defaultMinute = defaultMinute;
            this.defaultSecond = defaultSecond;
        }
    }

    /**
     * The clock drawable with its hands turned to now; the drawable itself if it has no layers.
     */
    public static Drawable getClock(Context context, Drawable drawable, Metadata metadata) {
        if (!(drawable instanceof LayerDrawable)) {
            return drawable;
        }
        LayerDrawable clock = (LayerDrawable) drawable.mutate();
        Calendar now = Calendar.getInstance();
        int hour = (now.get(Calendar.HOUR) + 12 - metadata.defaultHour % 12) % 12;
        int minute = (now.get(Calendar.MINUTE) + 60 - metadata.defaultMinute) % 60;
        int second = (now.get(Calendar.SECOND) + 60 - metadata.defaultSecond) % 60;
        setLayerLevel(clock, metadata.hourLayerIndex, hour * 60 + now.get(Calendar.MINUTE));
        setLayerLevel(clock, metadata.minuteLayerIndex, minute);
        setLayerLevel(clock, metadata.secondLayerIndex, second);
        return clock;
    }

    private static void setLayerLevel(LayerDrawable clock, int index, int level) {
        if (index >= 0 && index < clock.getNumberOfLayers()) {
            clock.getDrawable(index).setLevel(level);
        }
    }

    /**
     * Draws the clock at now into a bitmap the size of the icon.
     */
    public FastBitmapDrawable drawIcon(Bitmap icon, Drawable drawable, Metadata metadata, String packageName) {
        if (icon == null) {
            return null;
        }
        Drawable clock = getClock(null, drawable, metadata);
        Bitmap bitmap = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
        clock.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        clock.draw(new Canvas(bitmap));
        return new FastBitmapDrawable(bitmap);
    }
}
