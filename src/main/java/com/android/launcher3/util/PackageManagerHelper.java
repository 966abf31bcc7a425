/*
 * Reports whether the package manager knows packageName by asking for its ApplicationInfo with no
 * flags; NameNotFoundException maps to false, and the info itself is discarded.
 */
package com.android.launcher3.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageManagerHelper {

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
