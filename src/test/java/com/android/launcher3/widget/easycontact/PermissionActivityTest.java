/*
 * Tests how AddContactDialogActivity handles READ_CONTACTS and WRITE_CONTACTS. On its first start
 * it requests both permissions and shows no dialog, and it shows its dialog once both are granted.
 * After a partial refusal, the next start either asks again or, when the rationale flags show a
 * "never ask again" refusal, offers the app's settings page. startAddContact builds the activity
 * for slot 0 of widget 1. refuse answers the first request with one grant and one denial, and that
 * denial must finish the activity. setUp grants no permissions, so each test begins with both
 * missing.
 */
package com.android.launcher3.widget.easycontact;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    /**
     * The order matters, because assertArrayEquals compares the requested permissions element by
     * element.
     */
    private static final String[] CONTACTS = {READ_CONTACTS, WRITE_CONTACTS};

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    private Activity startAddContact() {
        Intent intent = new Intent(mApp, AddContactDialogActivity.class)
                .putExtra(EasyContactWidgetProvider.EXTRA_POSITION, 0)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
        // setup() runs the activity through create, start and resume, so any permission request or
        // dialog already exists when the caller's assertions run.
        return Robolectric.buildActivity(AddContactDialogActivity.class, intent).setup().get();
    }

    /** Asks, and the user refuses one of the two. */
    private void refuse() {
        Activity activity = startAddContact();
        // Reads back the request the activity made during setup, so its request code and
        // permission order can be echoed in the answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asksForBothThenShowsTheDialogWhenGranted() {
        Activity activity = startAddContact();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(CONTACTS, request.requestedPermissions);
        // While the request is unanswered, no dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The grant is also recorded in the shadow, so any later permission check agrees with the
        // results passed in.
        shadowOf(mApp).grantPermissions(CONTACTS);
        activity.onRequestPermissionsResult(request.requestCode, CONTACTS,
                new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void afterNeverAskAgainOffersTheAppSettings() {
        refuse();
        // The system no longer wants a rationale for WRITE_CONTACTS: "never ask again".
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(READ_CONTACTS, true);

        Activity activity = startAddContact();
        // No new request is made; with one permission refused for good, the activity goes straight
        // to its settings dialog.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this package's details page, through a "package" URI with no
        // fragment.
        assertEquals(Uri.fromParts("package", mApp.getPackageName(), null), settings.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterAPlainRefusalAsksAgain() {
        refuse();
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(READ_CONTACTS, true);
        // With the rationale flag set for both permissions, the refusal was an ordinary one, so
        // the activity asks again and shows no dialog.
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_CONTACTS, true);

        Activity activity = startAddContact();

        assertArrayEquals(CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
