/*
 * Carries out contacts-database changes for the easy-contact widget as queued background work.
 * Callers build an intent with one of the static factory methods and pass it to enqueueWork, and
 * onHandleWork dispatches on its action to add an entry, remove an entry, or flip a widget's edit
 * flag. A widget entry is a row in the contacts Data table with the custom MIME type, attached to
 * a raw contact. DATA1 of the row holds the slot position and DATA2 holds the widget id. After a
 * successful change, the widget's R.id.collectionView is told its data changed, and the toggle
 * also sends an update broadcast to EasyContactWidgetProvider.
 */
package com.android.launcher3.widget.easycontact;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.android.launcher3.R;

import java.util.ArrayList;

public class EasyContactDBService extends JobIntentService {

    private static final String TAG = EasyContactDBService.class.getSimpleName();

    /**
     * Marks Data rows that belong to the widget; the insert writes it and the delete selection
     * matches on it.
     */
    public static final String EASY_CONTACT_MIMETYPE = "vnd.android.cursor.item/easycontact";

    // DB records
    public static final String EXTRA_POSITION = "com.android.launcher3.easycontact.EXTRA_ID";
    public static final String EXTRA_RAW_CONTACT_ID = "com.android.launcher3.easycontact.EXTRA_RAW_CONTACT_ID";

    /**
     * Only the toggle intent uses this key; the add and remove intents carry the widget id under
     * AppWidgetManager.EXTRA_APPWIDGET_ID instead, and each handler reads the key its factory
     * wrote.
     */
    public static final String EXTRA_APP_WIDGET_ID = "com.android.launcher3.easycontact.EXTRA_APP_WIDGET_ID";

    public static final String ACTION_ADD_EASY_CONTACT = "action_add_easy_contact";
    public static final String ACTION_REMOVE_EASY_CONTACT = "action_remove_easy_contact";

    public static final String ACTION_TOGGLE_EDIT = "action_toggle_edit";

    /**
     * One job id is shared by all work for this service, and JobIntentService hands the queued
     * intents to onHandleWork one at a time.
     */
    static final int JOB_ID = 1000;

    static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, EasyContactDBService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Work with no action is logged and dropped; an unknown action falls through the switch
        // and is ignored too.
        if (intent.getAction() == null) {
            Log.e(TAG, "error: intent is null, or action is null");
            return;
        }

        String action = intent.getAction();

        Log.d(TAG, "onHandleWork: action");

        switch (action) {
            case ACTION_ADD_EASY_CONTACT:
                handleAddEasyContact(intent);
                break;
            case ACTION_REMOVE_EASY_CONTACT:
                handleRemoveEasyContact(intent);
                break;
            case ACTION_TOGGLE_EDIT:
                handleToggleEdit(intent);
                break;
        }
    }

    public static Intent getAddEasyContactIntent(int position, long rawContactId, int appWidgetId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ADD_EASY_CONTACT);

        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_RAW_CONTACT_ID, rawContactId);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        return intent;
    }

    private void handleAddEasyContact(Intent intent) {
        int position = intent.getIntExtra(EXTRA_POSITION, -1);
        long rawContactId = intent.getLongExtra(EXTRA_RAW_CONTACT_ID, -1);
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        // An extra that is missing reads as -1, and the insert is skipped.
        if (position == -1 || rawContactId == -1 || appWidgetId == -1) {
            Log.e(TAG, "error: data is invalid");
            return;
        }

        // The position goes into DATA1 and the widget id into DATA2. handleRemoveEasyContact
        // selects on these same columns, so the two must stay in step.
        ContentProviderOperation easyContactOp = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                .withValue(ContactsContract.Data.MIMETYPE, EASY_CONTACT_MIMETYPE)
                .withValue(ContactsContract.Data.DATA1, position)
                .withValue(ContactsContract.Data.DATA2, appWidgetId)
                .build();

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(easyContactOp);

        try {
            // The widget is refreshed only after the batch succeeds. A failing batch prints its
            // stack trace and leaves the widget as it was.
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

            updateAppCollectionWidget(appWidgetId);

        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static Intent getRemoveEasyContactIntent(int position, long rawContactId, int appWidgetId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_REMOVE_EASY_CONTACT);

        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_RAW_CONTACT_ID, rawContactId);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        return intent;
    }

    private void handleRemoveEasyContact(Intent intent) {
        int position = intent.getIntExtra(EXTRA_POSITION, -1);
        long rawContactId = intent.getLongExtra(EXTRA_RAW_CONTACT_ID, -1);
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        if (position == -1 || rawContactId == -1 || appWidgetId == -1) {
            Log.e(TAG, "error: data is invalid");
            return;
        }

        // The order must match the placeholders in the selection. For example, raw contact 42 at
        // position 2 in widget 17 deletes rows with raw_contact_id 42, this MIME type, DATA1 "2"
        // and DATA2 "17"; duplicate rows are all removed.
        String[] args = new String[] {
                String.valueOf(rawContactId),
                EASY_CONTACT_MIMETYPE,
                String.valueOf(position),
                String.valueOf(appWidgetId)
        };
        ContentProviderOperation easyContactOp = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=?" + " AND " +
                        ContactsContract.Data.MIMETYPE + "=?" + " AND " +
                        ContactsContract.Data.DATA1 + "=?" + " AND " +
                        ContactsContract.Data.DATA2 + "=?", args)
                .build();

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(easyContactOp);

        try {
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

            updateAppCollectionWidget(appWidgetId);

        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static Intent getToggleEditIntent(int appWidgetId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_TOGGLE_EDIT);

        intent.putExtra(EXTRA_APP_WIDGET_ID, appWidgetId);

        return intent;
    }

    private void handleToggleEdit(Intent intent) {
        final int appWidgetId = intent.getIntExtra(EXTRA_APP_WIDGET_ID, -1);

        if (appWidgetId == -1) {
            return;
        }

        // Flips the stored per-widget flag, so true becomes false and false becomes true.
        boolean isEdit = PreferenceUtils.isToggleEdit(appWidgetId);
        PreferenceUtils.setToggleEdit(appWidgetId, !isEdit);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());

        int[] appWidgetIds = new int[] {
                appWidgetId
        };
        Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        // The collection view is told to reload its rows. The explicit component then makes the
        // update broadcast go only to EasyContactWidgetProvider.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.collectionView);
        // this will call EasyContactWidgetProvider.onUpdate()
        updateIntent.setComponent(new ComponentName(this, EasyContactWidgetProvider.class));
        sendBroadcast(updateIntent);
    }

    /**
     * Refreshes only the collection view of the one given widget and leaves its other views alone.
     */
    private void updateAppCollectionWidget(int appWidgetId) {
        AppWidgetManager.getInstance(getApplication()).notifyAppWidgetViewDataChanged(new int[] {appWidgetId}, R.id.collectionView);
    }

}
