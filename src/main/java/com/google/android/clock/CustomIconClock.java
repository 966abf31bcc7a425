package com.google.android.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;

import com.android.launcher3.FastBitmapDrawable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * An icon pack's clock: a layer drawable whose hour, minute and second layers are turned by
 * their level, in minutes for the hour hand (0..720) and in units for the others (0..60), from
 * the time that the drawable shows unturned.
 */
public class CustomIconClock {

    // The clock icons made, turned to now again when the time or the time zone is changed.
    private final Set<ClockIcon> mIcons = Collections.newSetFromMap(new WeakHashMap<>());

    public CustomIconClock(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (ClockIcon icon : new ArrayList<>(mIcons)) {
                    icon.run();
                }
            }
        }, filter);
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
        setLayerLevel(clock, metadata.hourLayerIndex,
                (hour * 60 + now.get(Calendar.MINUTE) - metadata.defaultMinute + 720) % 720);
        setLayerLevel(clock, metadata.minuteLayerIndex, minute);
        setLayerLevel(clock, metadata.secondLayerIndex, second);
        return clock;
    }

    private static boolean hasLayer(Drawable clock, int index) {
        return clock instanceof LayerDrawable && index >= 0 && index < ((LayerDrawable) clock).getNumberOfLayers();
    }

    private static void setLayerLevel(LayerDrawable clock, int index, int level) {
        if (hasLayer(clock, index)) {
            clock.getDrawable(index).setLevel(level);
        }
    }

    /**
     * A clock icon the size of the given icon, which shows the current time while it is shown.
     */
    public FastBitmapDrawable drawIcon(Bitmap icon, Drawable drawable, Metadata metadata, String packageName) {
        if (icon == null) {
            return null;
        }
        ClockIcon clockIcon = new ClockIcon(
                Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888), drawable, metadata);
        mIcons.add(clockIcon);
        return clockIcon;
    }

    /**
     * Draws the clock at now into its bitmap. Each time it is shown it asks to be drawn again at
     * the next second where the clock has a second layer, else at the next minute.
     */
    private static class ClockIcon extends FastBitmapDrawable implements Runnable {

        private final Drawable mClock;
        private final Metadata mMetadata;
        private final long mTickMillis;
        private boolean mTickScheduled;

        ClockIcon(Bitmap bitmap, Drawable clock, Metadata metadata) {
            super(bitmap);
            mClock = clock;
            mMetadata = metadata;
            mTickMillis = hasLayer(clock, metadata.secondLayerIndex) ? 1000 : 60000;
            run();
        }

        @Override
        public void run() {
            unscheduleSelf(this);
            mTickScheduled = false;
            Bitmap bitmap = getBitmap();
            bitmap.eraseColor(Color.TRANSPARENT);
            Drawable clock = getClock(null, mClock, mMetadata);
            clock.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            clock.draw(new Canvas(bitmap));
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            if (!mTickScheduled && getCallback() != null) {
                mTickScheduled = true;
                scheduleSelf(this, SystemClock.uptimeMillis() + mTickMillis - System.currentTimeMillis() % mTickMillis);
            }
        }
    }
}
