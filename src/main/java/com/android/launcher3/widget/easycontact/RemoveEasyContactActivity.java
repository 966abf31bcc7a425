/*
 * Confirms and queues the removal of one contact from a widget slot. onCreate reads the raw
 * contact id, position and widget id, and finishes at once if any is missing. With contact
 * permissions the confirmation dialog is shown right away, otherwise after the grant through
 * onPermissionsGranted. Confirming enqueues the removal to EasyContactDBService, and any way of
 * closing the dialog finishes the activity.
 */
package com.android.launcher3.widget.easycontact;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.android.launcher3.R;

public class RemoveEasyContactActivity extends PermissionActivity {

    private long mRawContactId;
    private int mAppWidgetId;
    private int mPosition;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent == null) {
            finish();
            return;
        }

        mRawContactId = intent.getLongExtra(EasyContactWidgetProvider.EXTRA_RAW_CONTACT_ID, -1);
        mPosition = intent.getIntExtra(EasyContactWidgetProvider.EXTRA_POSITION, -1);
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // -1 is the default for each extra, so a missing value is caught here before any dialog
        // appears.
        if (mRawContactId == -1 || mPosition == -1 || mAppWidgetId == -1) {
            finish();
            return;
        }

        if (PermissionUtils.hasContactPermissions(this)) {
            showDialog();
        } else {
            requestContactPermissions();
        }
    }

    @Override
    protected void onPermissionsGranted() {
        // The widget lists are refreshed now that contact access has been granted, then the
        // confirmation is shown.
        updateAppCollectionWidget();
        showDialog();
    }

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.remove_easy_contact_dialog)
                .setNegativeButton(getString(R.string.easy_contact_text_button_cancel), (dialog, which) -> {

                })
                .setPositiveButton(getString(R.string.easy_contact_text_button_remove), (dialog, which) -> {
                    removeEasyContact(mPosition, mRawContactId, mAppWidgetId);
                });
        final AlertDialog dialog = builder.create();
        // Touching outside, back, or either button dismisses the dialog; the remove work is
        // enqueued before the dismiss listener runs.
        dialog.setCanceledOnTouchOutside(true);

        // Finishing on every dismissal leaves no empty activity behind after the dialog closes.
        dialog.setOnDismissListener(d -> finish());

        dialog.show();

    }

    private void removeEasyContact(int position, long rawContactId, int appWidgetId) {

        // The application context is used because this activity finishes as soon as the dialog is
        // dismissed.
        Context context = getApplicationContext();
        EasyContactDBService.enqueueWork(context, EasyContactDBService.getRemoveEasyContactIntent(
                position, rawContactId, appWidgetId
        ));

    }

}
