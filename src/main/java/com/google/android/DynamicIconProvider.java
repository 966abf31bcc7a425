package com.google.android;

import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.graphics.drawable.Drawable;

/**
 * Gives an app's own icon.
 */
public class DynamicIconProvider {

    public static final String PACKAGE_CALENDAR_VIN = "com.vinsmart.calendar";

    public DynamicIconProvider(Context context) {
    }

    public Drawable getIcon(LauncherActivityInfo launcherActivityInfo, int iconDpi, boolean flattenDrawable) {
        return launcherActivityInfo.getIcon(iconDpi);
    }

    /**
     * The calendar app whose icon draws today's date itself.
     */
    public boolean isVinCalendar(String packageName) {
        return PACKAGE_CALENDAR_VIN.equals(packageName);
    }
}
