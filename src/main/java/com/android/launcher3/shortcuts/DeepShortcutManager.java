/*
 * Wraps the platform LauncherApps service in one lazily created instance per process, and turns
 * its pinned-shortcut query for one package and user into a list of ShortcutInfoCompat wrappers.
 * Callers reach it only through getInstance.
 */
package com.android.launcher3.shortcuts;

import android.content.Context;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.List;

public class DeepShortcutManager {

    private static DeepShortcutManager sInstance;

    private final LauncherApps mLauncherApps;

    private DeepShortcutManager(Context context) {
        mLauncherApps = context.getSystemService(LauncherApps.class);
    }

    public static synchronized DeepShortcutManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept so the shared instance holds no activity; later
            // calls return this same instance whatever context they pass.
            sInstance = new DeepShortcutManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The package's pinned shortcuts; empty when this launcher may not read shortcuts.
     */
    public List<ShortcutInfoCompat> queryForPinnedShortcuts(String packageName, UserHandle user) {
        List<ShortcutInfoCompat> shortcuts = new ArrayList<>();
        LauncherApps.ShortcutQuery q = new LauncherApps.ShortcutQuery();
        q.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED);
        q.setPackage(packageName);
        try {
            // A RuntimeException from getShortcuts leaves the list empty instead of propagating,
            // and a null result is treated the same way.
            List<ShortcutInfo> list = mLauncherApps.getShortcuts(q, user);
            if (list != null) {
                for (ShortcutInfo info : list) {
                    shortcuts.add(new ShortcutInfoCompat(info));
                }
            }
        } catch (RuntimeException e) {
            // Only the default launcher may read shortcuts.
        }
        return shortcuts;
    }
}
