/*
 * Lazily created process-wide wrapper over UserManager for listing profiles and converting between
 * a UserHandle and its serial number.
 */
package com.android.launcher3.compat;

import android.content.Context;
import android.os.UserHandle;
import android.os.UserManager;

import java.util.List;

public class UserManagerCompat {

    private static UserManagerCompat sInstance;

    private final UserManager mUserManager;

    private UserManagerCompat(Context context) {
        mUserManager = context.getSystemService(UserManager.class);
    }

    /**
     * Synchronized so concurrent first calls build one instance, built from the application
     * context.
     */
    public static synchronized UserManagerCompat getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UserManagerCompat(context.getApplicationContext());
        }
        return sInstance;
    }

    public List<UserHandle> getUserProfiles() {
        return mUserManager.getUserProfiles();
    }

    /**
     * ModelWriter stores this number in the profileId column; getUserForSerialNumber maps it back.
     */
    public long getSerialNumberForUser(UserHandle user) {
        return mUserManager.getSerialNumberForUser(user);
    }

    public UserHandle getUserForSerialNumber(long serialNumber) {
        return mUserManager.getUserForSerialNumber(serialNumber);
    }
}
