/*
 * Lazily created process-wide wrapper that forwards activity queries to the platform LauncherApps
 * service.
 */
package com.android.launcher3.compat;

import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.UserHandle;

import java.util.List;

public class LauncherAppsCompat {

    private static LauncherAppsCompat sInstance;

    private final LauncherApps mLauncherApps;

    private LauncherAppsCompat(Context context) {
        mLauncherApps = context.getSystemService(LauncherApps.class);
    }

    /**
     * Synchronized so concurrent first calls build one instance; the application context keeps it
     * from holding an Activity.
     */
    public static synchronized LauncherAppsCompat getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LauncherAppsCompat(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The launchable activities of a package, or of every package when packageName is null.
     */
    public List<LauncherActivityInfo> getActivityList(String packageName, UserHandle user) {
        // Passes packageName and user straight through to LauncherApps.
        return mLauncherApps.getActivityList(packageName, user);
    }
}
