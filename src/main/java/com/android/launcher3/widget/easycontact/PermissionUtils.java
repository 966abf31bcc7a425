/*
 * Reports whether both READ_CONTACTS and WRITE_CONTACTS are granted to the context; true only when
 * both checks return PERMISSION_GRANTED.
 */
package com.android.launcher3.widget.easycontact;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {
    public static boolean hasContactPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context,
                        Manifest.permission.WRITE_CONTACTS) ==
                        PackageManager.PERMISSION_GRANTED;
    }
}
