/*
 * Turns one launchable activity into a model item: its component, label, user, an explicit
 * MAIN/LAUNCHER start intent and an icon bitmap rendered once, at construction, through the icon
 * cache.
 */
package com.android.launcher3;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;

/**
 * A launchable activity of an installed app.
 */
public class AppInfo extends ItemInfoWithIcon {

    public ComponentName componentName;

    public AppInfo(LauncherActivityInfo info, IconCache iconCache) {
        componentName = info.getComponentName();
        itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
        title = info.getLabel();
        user = info.getUser();
        intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(componentName);
        iconBitmap = iconCache.getIcon(info);
    }
}
