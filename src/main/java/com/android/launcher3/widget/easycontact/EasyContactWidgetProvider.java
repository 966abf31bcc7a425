/*
 * Receives the easy-contact widget's broadcasts and builds its views. onUpdate builds one
 * RemoteViews per widget id. Its list is filled by EasyContactWidgetService, its edit button takes
 * its label and visibility from PreferenceUtils, and both the button and the list items send
 * broadcasts back to this provider. onReceive turns those broadcasts into actions. An item click
 * opens the contact or the add-contact dialog, a remove request opens RemoveEasyContactActivity,
 * and an edit toggle is queued to EasyContactDBService.
 */
package com.android.launcher3.widget.easycontact;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.android.launcher3.R;

/**
 * Implementation of App Widget functionality.
 */
public class EasyContactWidgetProvider extends AppWidgetProvider {
    /**
     * Actions matched in onReceive; onUpdate sets TOGGLE_EDIT_ACTION on the edit button's
     * broadcast.
     */
    public static final String REMOVE_ACTION = "com.android.launcher3.easycontact.REMOVE_ACTION";
    public static final String ITEM_CLICK_ACTION = "com.android.launcher3.easycontact.ITEM_CLICK_ACTION";
    public static final String TOGGLE_EDIT_ACTION = "com.android.launcher3.easycontact.TOGGLE_EDIT_ACTION";
    /**
     * EXTRA_POSITION carries the slot to the started activities, while incoming broadcasts are
     * read for the slot under EXTRA_ITEM.
     */
    public static final String EXTRA_POSITION = "com.android.launcher3.easycontact.EXTRA_POSITION";
    public static final String EXTRA_ITEM = "com.android.launcher3.easycontact.EXTRA_ITEM";
    public static final String EXTRA_CONTACT_ID = "com.android.launcher3.easycontact.EXTRA_CONTACT_ID";
    public static final String EXTRA_ID = "com.android.launcher3.easycontact.EXTRA_ID";
    public static final String EXTRA_RAW_CONTACT_ID = "com.android.launcher3.easycontact.EXTRA_RAW_CONTACT_ID";
    public static final String EXTRA_APP_WIDGET_ID = "com.android.launcher3.easycontact.EXTRA_APP_WIDGET_ID";

    private static final String TAG = "EasyContactWidgetProvider";

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: " + intent.getAction());

        if (ITEM_CLICK_ACTION.equals(intent.getAction())) {
            // -1 is returned when the broadcast carries no contact id, and that case is treated as
            // an empty slot.
            long contactId = intent.getLongExtra(EXTRA_CONTACT_ID, -1);
            if (contactId != -1) {
                // Views the contact at the Contacts content URI with the id appended, e.g. id 42
                // gives ".../contacts/42"; FLAG_ACTIVITY_NEW_TASK is needed because a receiver's
                // context is not an activity.
                Intent intentOpenInContacts = new Intent(Intent.ACTION_VIEW);
                intentOpenInContacts.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentOpenInContacts.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intentOpenInContacts.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                        String.valueOf(contactId)));
                context.startActivity(intentOpenInContacts);
            } else {
                // For an empty slot, the slot position (default 0) and widget id are forwarded so
                // AddContactDialogActivity knows which slot of which widget to fill.
                int appWidgetId = intent.getIntExtra(EXTRA_APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                int position = intent.getIntExtra(EXTRA_ITEM, 0);
                Intent intentAddContact = new Intent(context, AddContactDialogActivity.class);
                intentAddContact.putExtra(EXTRA_POSITION, position);
                intentAddContact.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentAddContact.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intentAddContact.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                context.startActivity(intentAddContact);

            }
        } else if (REMOVE_ACTION.equals(intent.getAction())) {
            // Values are passed on without checks; RemoveEasyContactActivity finishes at once if
            // any of its extras is -1.
            int position = intent.getIntExtra(EXTRA_ITEM, 0);
            long rawContactId = intent.getLongExtra(EXTRA_RAW_CONTACT_ID, -1);
            int appWidgetId = intent.getIntExtra(EXTRA_APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Intent intentRemoveContact = new Intent(context, RemoveEasyContactActivity.class);
            intentRemoveContact.putExtra(EXTRA_RAW_CONTACT_ID, rawContactId);
            intentRemoveContact.putExtra(EXTRA_POSITION, position);
            intentRemoveContact.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentRemoveContact.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intentRemoveContact.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            context.startActivity(intentRemoveContact);
        } else if (TOGGLE_EDIT_ACTION.equals(intent.getAction())) {
            // The toggle is handed to EasyContactDBService as queued work rather than changing any
            // state inside the receiver.
            EasyContactDBService.enqueueWork(context, EasyContactDBService.getToggleEditIntent(
                    intent.getIntExtra(EXTRA_APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)));
        }
        // Standard widget broadcasts reach onUpdate, onDeleted, onEnabled and onDisabled through
        // this call; custom actions also pass through it after being handled above.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate");
        for (int appWidgetId : appWidgetIds) {
            Log.d(TAG, "onUpdate " + appWidgetId);
            // Editing comes from an in-memory list and the button's visibility from saved
            // preferences; both are false unless set.
            boolean editing = PreferenceUtils.isToggleEdit(appWidgetId);
            boolean showEditButton = PreferenceUtils.isShowEditButton(context, appWidgetId);

            Intent intentService = new Intent(context, EasyContactWidgetService.class);
            intentService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Intent equality ignores extras, so the widget id is folded into the data URI to give
            // each widget its own RemoteViewsFactory instead of one shared by all.
            intentService.setData(Uri.parse(intentService.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.easy_contact_widget_layout);
            remoteView.setRemoteAdapter(R.id.collectionView, intentService);

            // empty_view is shown in place of the list whenever the adapter has no items.
            remoteView.setEmptyView(R.id.collectionView, R.id.empty_view);

            // The label reads "done" while editing and "edit" otherwise; INVISIBLE hides the
            // button but keeps its space in the layout.
            if (showEditButton) {
                if (editing) {
                    remoteView.setTextViewText(R.id.tvEdit, context.getString(R.string.easy_contact_text_button_done));
                } else {
                    remoteView.setTextViewText(R.id.tvEdit, context.getString(R.string.easy_contact_text_button_edit));
                }
                remoteView.setViewVisibility(R.id.tvEdit, View.VISIBLE);
            } else {
                remoteView.setViewVisibility(R.id.tvEdit, View.INVISIBLE);
            }

            Intent toggleIntent = new Intent(context, EasyContactWidgetProvider.class);
            toggleIntent.setAction(EasyContactWidgetProvider.TOGGLE_EDIT_ACTION);
            toggleIntent.putExtra(EXTRA_APP_WIDGET_ID, appWidgetId);
            // Using the widget id as the request code gives each widget its own PendingIntent, and
            // FLAG_UPDATE_CURRENT replaces the extras of one that already exists.
            PendingIntent togglePendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
                    toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            remoteView.setOnClickPendingIntent(R.id.tvEdit, togglePendingIntent);

            Intent intentClick = new Intent(context, EasyContactWidgetProvider.class);
            intentService.setAction(EasyContactWidgetProvider.ITEM_CLICK_ACTION);
            intentClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intentService.setData(Uri.parse(intentService.toUri(Intent.URI_INTENT_SCHEME)));

            // Template for item clicks: fill-in intents from the list items are merged into this
            // broadcast. It carries no action while the toggle intent does, so the two stay
            // distinct despite sharing a request code.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
                    intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteView.setPendingIntentTemplate(R.id.collectionView, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, remoteView);

        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
