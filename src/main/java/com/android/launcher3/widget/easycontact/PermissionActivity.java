/*
 * Base for activities that need contact read and write access. Subclasses call
 * requestContactPermissions and implement onPermissionsGranted, which runs only when every
 * requested permission is granted. A denial or an empty result finishes the activity. A
 * device-prefs flag records that the request has been made once, so that when the system will no
 * longer prompt, a dialog pointing to the app's settings is shown instead.
 */
package com.android.launcher3.widget.easycontact;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.android.launcher3.R;
import com.android.launcher3.Utilities;

public abstract class PermissionActivity extends FragmentActivity {
    private static final String REQUESTED_PERMISSION_PREVIOUSLY = "REQUESTED_PERMISSION_PREVIOUSLY";

    private static final int REQUEST_CODE_FOR_PERMISSION = 2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void requestContactPermissions() {
        final String[] permissionsToBeAsked = new String[]{
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
        };

        // Stays true only if every permission reports that a rationale should be shown.
        boolean shouldShowRationaleForAll = true;

        for (String permission : permissionsToBeAsked) {
            shouldShowRationaleForAll = shouldShowRationaleForAll
                    && shouldShowRequestPermissionRationale(permission);
        }

        // Example: on the first request both rationales are false but the flag is unset, so the
        // request is made. After a plain denial both are true and it is made again. After "don't
        // ask again" they are false and the flag is set, so the dialog appears.
        if (!shouldShowRationaleForAll && isUserRequestedPermissionPreviously()) {
            displayNeverAskAgainDialog();
        } else {
            // The answer arrives in onRequestPermissionsResult under REQUEST_CODE_FOR_PERMISSION.
            requestPermissions(permissionsToBeAsked, REQUEST_CODE_FOR_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE_FOR_PERMISSION: {
                // The flag is saved on any result of this request, before the grants are checked.
                setUserRequestedPermission();
                // An empty result array, as when the request is interrupted, is handled the same
                // as a denial.
                if (grantResults.length > 0) {
                    boolean isAllGranted = true;
                    for (int grantResult : grantResults) {
                        isAllGranted = isAllGranted
                                && grantResult == PackageManager.PERMISSION_GRANTED;
                    }
                    if (isAllGranted) {
                        onPermissionsGranted();
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Tells every instance of EasyContactWidgetProvider that its collectionView data changed, so
     * each list reloads.
     */
    protected void updateAppCollectionWidget() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(getApplication(), EasyContactWidgetProvider.class));
        appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.collectionView);

    }

    protected abstract void onPermissionsGranted();

    private void displayNeverAskAgainDialog() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.never_ask_again_dialog_content));
        // Not cancelable, so only the two buttons close it, and both finish the activity.
        dialog.setCancelable(false);
        dialog.setPositiveButton(getString(R.string.settings), (d, which) -> {
            final Intent intent = new Intent();
            // Opens this package's app-details settings page, where the user can grant the
            // permissions by hand.
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            final Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
            finish();
        });
        dialog.setNegativeButton(getString(R.string.easy_contact_text_button_cancel),
                (d, which) -> finish());
        dialog.show();
    }

    private boolean isUserRequestedPermissionPreviously() {
        SharedPreferences prefs = Utilities.getDevicePrefs(this);
        // Reads false until the first permission result has been received.
        return prefs.getBoolean(REQUESTED_PERMISSION_PREVIOUSLY, false);
    }

    private void setUserRequestedPermission() {
        SharedPreferences.Editor editor = Utilities.getDevicePrefs(this).edit();
        editor.putBoolean(REQUESTED_PERMISSION_PREVIOUSLY, true);
        editor.apply();
    }
}
