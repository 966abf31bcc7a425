package com.android.launcher3.shortcuts;

import android.content.pm.ShortcutInfo;

/**
 * A deep shortcut that the user pinned for an app.
 */
public class ShortcutInfoCompat {

    private final ShortcutInfo mShortcutInfo;

    public ShortcutInfoCompat(ShortcutInfo shortcutInfo) {
        mShortcutInfo = shortcutInfo;
    }
}
