/*
 * Loads the selected icon pack's mappings on the launcher worker thread and draws launcher icons
 * from them. The constructor queues run() on the worker looper. run() calls refreshIconPack(),
 * which rereads the current pack name from preferences, moves the package receiver to that pack
 * and refills the three maps through IconPackUtils.parseListIconPack. It then releases the
 * semaphore. ensureInitialLoadComplete() holds callers until that first load has finished;
 * newIcon() and CustomIconProvider.getIcon call it before they read the maps.
 */
package com.android.launcher3.iconpack;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.android.launcher3.FastBitmapDrawable;
import com.android.launcher3.ItemInfoWithIcon;
import com.android.launcher3.LauncherModel;
import com.android.launcher3.LauncherSettings;
import com.android.launcher3.Utilities;
import com.android.launcher3.util.ActionIntentFilter;
import com.android.launcher3.util.LooperExecutor;
import com.google.android.DynamicDrawableFactory;
import com.google.android.clock.CustomIconClock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class CustomDrawableFactory extends DynamicDrawableFactory implements Runnable {

    private final Context mContext;
    private String mPackagePack;
    private boolean mIsListenerUpdatePack = false;
    private CustomIconClock mCustomIconClock;
    private final Map<ComponentName, String> mIconPackComponents = new HashMap<>();
    private final Map<ComponentName, String> mIconPackCalendars = new HashMap<>();
    private final Map<String, CustomIconClock.Metadata> mIconPackClocks = new HashMap<>();
    /**
     * Starts with zero permits, so the first waiter blocks until run() releases one. After that
     * first wait it is set to null, and later calls skip the semaphore entirely.
     */
    private Semaphore waiter = new Semaphore(0);
    private final BroadcastReceiver mListenerUpdatePack;

    public CustomDrawableFactory(Context context) {
        super(context);
        mContext = context;
        mCustomIconClock = new CustomIconClock(context);
        mListenerUpdatePack = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Fires when the pack package is added, changed, replaced or removed. If the pack
                // no longer passes the validity check, the current pack falls back to the theme
                // pack before the icon list is reapplied.
                if (!IconPackUtils.isPackagePackValid(context, true)) {
                    IconPackHandle.setCurrentIconPack(context, IconPackHandle.getThemeIconPack(context));
                }
                IconPackUtils.applyListIconPack(context);
            }
        };
        // The maps stay empty until this task has run on the worker looper, which is why readers
        // must call ensureInitialLoadComplete() first.
        new LooperExecutor(LauncherModel.getWorkerLooper()).execute(this);
    }

    public String getPackagePack() {
        return mPackagePack;
    }

    public Map<ComponentName, String> getIconPackComponents() {
        return mIconPackComponents;
    }

    public Map<ComponentName, String> getIconPackCalendars() {
        return mIconPackCalendars;
    }

    public Map<String, CustomIconClock.Metadata> getIconPackClocks() {
        return mIconPackClocks;
    }

    @Override
    public void run() {
        refreshIconPack();
        // The release comes after the refresh, so any thread blocked in
        // ensureInitialLoadComplete() sees the maps already filled.
        waiter.release();
    }

    public void refreshIconPack() {
        mPackagePack = IconPackHandle.getCurrentIconPack(mContext);
        // The flag tracks whether the receiver is registered, because unregistering a receiver
        // that was never registered throws IllegalArgumentException. At most one pack is watched
        // at a time.
        if (mIsListenerUpdatePack) {
            mContext.unregisterReceiver(mListenerUpdatePack);
            mIsListenerUpdatePack = false;
        }
        // An empty name means no icon pack is selected, so no receiver is registered.
        if (!mPackagePack.isEmpty()) {
            // The worker-looper handler makes onReceive run on the worker thread instead of the
            // main thread.
            mContext.registerReceiver(mListenerUpdatePack, ActionIntentFilter.newInstance(mPackagePack,
                    Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_CHANGED, Intent.ACTION_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_FULLY_REMOVED),
                    null, new Handler(LauncherModel.getWorkerLooper()));
            mIsListenerUpdatePack = true;
        }
        // The maps are cleared even when the pack is invalid. In that case they stay empty, and
        // newIcon() falls through to the superclass.
        mIconPackComponents.clear();
        mIconPackCalendars.clear();
        mIconPackClocks.clear();
        if (IconPackUtils.isPackagePackValid(mContext, false)) {
            IconPackUtils.parseListIconPack(this, mContext.getPackageManager(), mPackagePack);
        }
    }

    // Blocks until the first icon pack load on the worker thread has finished.
    synchronized void ensureInitialLoadComplete() {
        // Because the method is synchronized, only one thread at a time waits here. The permit is
        // returned right away, so the release in run() is consumed exactly once before the
        // semaphore is dropped.
        if (waiter != null) {
            waiter.acquireUninterruptibly();
            waiter.release();
            waiter = null;
        }
    }

    @Override
    public FastBitmapDrawable newIcon(ItemInfoWithIcon info) {
        ensureInitialLoadComplete();
        ComponentName componentName = info.getTargetComponent();
        if (componentName != null && mIconPackComponents.containsKey(componentName)) {
            // The clock path is taken only on Oreo or later, only for application items and only
            // for the current user's profile. Other mapped items get a plain bitmap drawable.
            if (Utilities.ATLEAST_OREO && info.itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION && info.user.equals(android.os.Process.myUserHandle())) {
                String icon = mIconPackComponents.get(componentName);
                if (mIconPackClocks.containsKey(icon)) {
                    Drawable drawable = IconPackUtils.getDrawableFromName(mContext, mPackagePack, icon);
                    if (drawable != null) {
                        FastBitmapDrawable cloneIcon = mCustomIconClock.drawIcon(info.iconBitmap, drawable,
                                mIconPackClocks.get(icon), componentName.getPackageName());
                        if (cloneIcon != null) {
                            return cloneIcon;
                        }
                    }
                }
            }
            // A mapped component that gets no clock drawable still bypasses the superclass and is
            // drawn as a static bitmap.
            return new FastBitmapDrawable(info);
        }
        return super.newIcon(info);
    }
}
