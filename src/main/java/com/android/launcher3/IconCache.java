/*
 * Renders an app's icon into a new square ARGB bitmap of 48dp on each call: the icon provider is
 * asked first at the display's density, and the package manager's default activity icon is used
 * when it returns null. Nothing is kept between calls.
 */
package com.android.launcher3;

import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.android.launcher3.iconpack.CustomIconProvider;

/**
 * Gives each app its icon bitmap, drawn from the icon provider (the app's own icon or the chosen
 * icon pack's).
 */
public class IconCache {

    private final Context mContext;
    private final CustomIconProvider mIconProvider;
    private final int mIconDpi;
    private final int mIconSize;

    public IconCache(Context context) {
        mContext = context;
        mIconProvider = new CustomIconProvider(context);
        mIconDpi = context.getResources().getDisplayMetrics().densityDpi;
        mIconSize = (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    public Bitmap getIcon(LauncherActivityInfo info) {
        Drawable drawable = mIconProvider.getIcon(info, mIconDpi, true);
        if (drawable == null) {
            drawable = mContext.getPackageManager().getDefaultActivityIcon();
        }
        // Example: at density 2.75 the bitmap is 132 x 132 px, whatever the drawable's own size.
        Bitmap bitmap = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, mIconSize, mIconSize);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
