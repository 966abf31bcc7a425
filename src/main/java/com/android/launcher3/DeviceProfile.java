/*
 * Captures the display's pixel size, orientation, rotation and a few density-scaled sizes at
 * construction, together with the grid from the invariant profile; every field is final, so a
 * changed configuration needs a new instance.
 */
package com.android.launcher3;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

/**
 * The launcher's sizes for the current display and orientation.
 */
public class DeviceProfile {

    public final InvariantDeviceProfile inv;
    public final int widthPx;
    public final int heightPx;
    public final boolean isLandscape;
    public final boolean isTablet;
    public final int rotation;
    public final int iconSizePx;
    public final int hotseatBarSizePx;
    public final int pageIndicatorSizePx;

    public DeviceProfile(Context context, InvariantDeviceProfile inv) {
        this.inv = inv;
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        widthPx = dm.widthPixels;
        heightPx = dm.heightPixels;
        isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Tablets are screens whose smallest width is at least 600dp.
        isTablet = config.smallestScreenWidthDp >= 600;
        rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // Sizes are given in dp and scaled by density: 48dp at density 2.75 is 132 px.
        iconSizePx = (int) (48 * dm.density);
        hotseatBarSizePx = (int) (88 * dm.density);
        pageIndicatorSizePx = (int) (24 * dm.density);
    }

    /**
     * A phone in landscape puts its bars on the side.
     */
    public boolean isVerticalBarLayout() {
        return isLandscape && !isTablet;
    }

    public boolean isSeascape() {
        // Seascape is the vertical bar layout with the display turned 270 degrees.
        return isVerticalBarLayout() && rotation == Surface.ROTATION_270;
    }

    public boolean isSameLayout(DeviceProfile other) {
        // Compares size, rotation and orientation only; density and the grid are not compared.
        return other.widthPx == widthPx && other.heightPx == heightPx && other.rotation == rotation
                && other.isLandscape == isLandscape;
    }
}
