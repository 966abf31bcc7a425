/*
 * Keeps one process-wide instance that owns the grid profile, the icon cache and the model;
 * getInstance creates it lazily from the application context, and resetInstance drops it so the
 * next call reads everything again.
 */
package com.android.launcher3;

import android.content.Context;

/**
 * The launcher's process-wide state: the grid, the icon cache and the model.
 */
public class LauncherAppState {

    private static LauncherAppState INSTANCE;

    private final Context mContext;
    private final InvariantDeviceProfile mInvariantDeviceProfile;
    private final IconCache mIconCache;
    private final LauncherModel mModel;

    public static synchronized LauncherAppState getInstance(Context context) {
        if (INSTANCE == null) {
            // The application context keeps the shared instance from holding on to an activity.
            INSTANCE = new LauncherAppState(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private LauncherAppState(Context context) {
        mContext = context;
        mInvariantDeviceProfile = new InvariantDeviceProfile(context);
        mIconCache = new IconCache(context);
        // Built last: the model's constructor reads this state's context.
        mModel = new LauncherModel(this);
    }

    /**
     * The next getInstance builds the state afresh, reading the saved grid and the database.
     */
    public void resetInstance() {
        synchronized (LauncherAppState.class) {
            // Only the current instance clears itself, so an older one cannot drop a newer one.
            if (INSTANCE == this) {
                INSTANCE = null;
            }
        }
    }

    public Context getContext() {
        return mContext;
    }

    public InvariantDeviceProfile getInvariantDeviceProfile() {
        return mInvariantDeviceProfile;
    }

    public IconCache getIconCache() {
        return mIconCache;
    }

    public LauncherModel getModel() {
        return mModel;
    }
}
