/*
 * Shows a two-choice dialog for filling one slot of an easy-contact widget, either by creating a
 * new contact or by picking an existing one. onCreate reads the slot position and widget id from
 * the launching intent. It shows the dialog only once contacts permission is held. Each button
 * starts a contacts activity for a result. onActivityResult turns the returned URI into a raw
 * contact id and queues position, raw contact id and widget id as work on EasyContactDBService,
 * then finishes. Dismissing the dialog also ends the activity.
 */
package com.android.launcher3.widget.easycontact;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.android.launcher3.R;

/**
 * User can choose one of given options in a dialog.
 */
public class AddContactDialogActivity extends PermissionActivity implements View.OnClickListener {

    private static final String TAG = AddContactDialogActivity.class.getSimpleName();

    private static final String DIALOG_TAG = "add_contact";

    /**
     * Request codes that tell onActivityResult which of the two started activities is returning.
     */
    private static final int REQUEST_CODE_CREATE_CONTACT = 0;
    private static final int REQUEST_CODE_PICK_CONTACT = 1;

    /**
     * Both are copied from the launching intent, and -1 means the extra was absent; they are
     * passed unchanged into every entry this activity stores.
     */
    private int mPosition;
    private int mAppWidgetId;

    /**
     * Built on the first showDialog call and reused on later calls, so the view is never inflated
     * twice.
     */
    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        mPosition = intent.getIntExtra(EasyContactWidgetProvider.EXTRA_POSITION, -1);
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        // -1 is the getIntExtra default, so if either extra is missing the activity ends before
        // any dialog appears.
        if (mPosition == -1 || mAppWidgetId == -1) {
            finish();
            return;
        }

        // Without permission the dialog is not shown here; onPermissionsGranted shows it later.
        if (PermissionUtils.hasContactPermissions(this)) {
            showDialog();
        } else {
            requestContactPermissions();
        }
    }

    private void showDialog() {
        if (mDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getResources().getString(R.string.easy_contact_add_contact_dilalog_title));

            final LayoutInflater inflater = getLayoutInflater();
            final View v = inflater.inflate(R.layout.add_easy_contact_dialog, null);
            final View btnCreateNew = v.findViewById(R.id.btnCreateNew);
            final View btnAddExisting = v.findViewById(R.id.btnAddExisting);

            btnCreateNew.setOnClickListener(this);
            btnAddExisting.setOnClickListener(this);

            builder.setView(v);

            mDialog = builder.create();
            mDialog.setCanceledOnTouchOutside(true);
            // Closing the dialog by touching outside or pressing back ends the activity, since it
            // has nothing else to show.
            mDialog.setOnDismissListener(dialog -> finish());
        }

        mDialog.show();
    }

    @Override
    protected void onPermissionsGranted() {
        updateAppCollectionWidget();
        showDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "requestCode: " + requestCode + " resultCode: " + resultCode);

        // A result other than RESULT_OK stores nothing, and an unknown request code is ignored;
        // the activity finishes in every case.
        switch (requestCode) {
            case REQUEST_CODE_CREATE_CONTACT:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();

                    if (uri != null) {
                        makeEasyContactForCreateNew(uri);
                    }
                }

                break;
            case REQUEST_CODE_PICK_CONTACT:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();

                    if (uri != null) {
                        makeEasyContactForAddExisting(uri);
                    }
                }

                break;
        }

        finish();
    }

    private void makeEasyContactForCreateNew(Uri uri) {
        Log.d(TAG, "makeEasyContactForCreateNew: " + uri.toString());

        // The editor may return a raw contact URI or a contact URI. If the URI text contains
        // "raw_contacts", its last path segment is taken as the raw contact id, so
        // .../raw_contacts/42 gives 42. parseId returns -1 when there is no last segment, and then
        // nothing is stored.
        if (uri.toString().contains("raw_contacts")) {
            // user just created a new raw contact
            long rawContactId = ContentUris.parseId(uri);
            if (rawContactId != -1) {
                addEasyContact(mPosition, rawContactId, mAppWidgetId);
            }
        } else {
            // the returned uri points to a contact, so look up its raw contact
            makeEasyContactForAddExisting(uri);
        }
    }

    private void makeEasyContactForAddExisting(Uri uri) {
        Log.d(TAG, "makeEasyContactForAddExisting: " + uri.toString());
        // The picked URI ends in the contact id, so the raw contacts belonging to that contact are
        // looked up.
        long contactId = ContentUris.parseId(uri);
        long rawContactId = -1;

        String[] projection = new String[] {ContactsContract.RawContacts._ID};
        Cursor cursor = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                projection,
                ContactsContract.RawContacts.CONTACT_ID + "=?",
                new String[] {String.valueOf(contactId)},
                null);

        // Each row overwrites rawContactId, so when a contact has several raw contacts the last
        // row returned wins. With no rows or a null cursor it stays -1 and nothing is stored.
        while (cursor != null && cursor.moveToNext()) {
            rawContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
        }

        if (cursor != null) {
            cursor.close();
        }

        if (rawContactId != -1) {
            addEasyContact(mPosition, rawContactId, mAppWidgetId);
        }
    }

    /**
     * The insert runs as a background job on the service, so it can go on after this activity
     * finishes.
     */
    private void addEasyContact(int position, long rawContactId, int appWidgetId) {
        EasyContactDBService.enqueueWork(getApplicationContext(),
                EasyContactDBService.getAddEasyContactIntent(position, rawContactId, appWidgetId));
    }

    private void createContact() {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        // Asks the contact editor to close once the contact is saved, so that control and the
        // result come back here.
        intent.putExtra("finishActivityOnSaveCompleted", true);

        startActivityForResult(intent, REQUEST_CODE_CREATE_CONTACT);
    }

    private void addExisting() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

        startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
    }

    @Override
    public void onClick(View v) {
        // Both dialog buttons share this listener; clicks on any other id do nothing.
        switch (v.getId()) {
            case R.id.btnCreateNew:
                createContact();
                break;
            case R.id.btnAddExisting:
                addExisting();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The dismiss listener is cleared first, so that dismissing here does not call finish()
        // again while the activity is being destroyed.
        if (mDialog != null) {
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
        }

        super.onDestroy();
    }
}
