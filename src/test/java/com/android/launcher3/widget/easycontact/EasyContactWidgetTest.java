/*
 * Drives the easy-contact widget through one full cycle in Robolectric: it creates a widget, puts
 * an existing contact into slot 4 through the add dialog and the contacts picker, opens that
 * contact, switches to edit mode and removes the contact again. After each step it checks the slot
 * as the factory renders it and the state of the widget's edit button. Work that the activities
 * enqueue is run explicitly with StandInJobScheduler.runPendingWork, then factory.onDataSetChanged
 * reloads the slots and the main looper is idled so that posted view updates take effect. setUp
 * registers StandInContactsProvider, grants both contact permissions and clears queued jobs before
 * each test.
 */
package com.android.launcher3.widget.easycontact;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static com.android.launcher3.widget.easycontact.EasyContactRemoteViewsFactoryTest.image;
import static com.android.launcher3.widget.easycontact.EasyContactRemoteViewsFactoryTest.name;
import static com.android.launcher3.widget.easycontact.EasyContactRemoteViewsFactoryTest.slot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.android.launcher3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;

import stubs.StandInContactsProvider;
import stubs.StandInJobScheduler;

@RunWith(RobolectricTestRunner.class)
public class EasyContactWidgetTest {
    private Application mApp;
    private AppWidgetManager mAwm;
    /**
     * Id of the widget created in the test; editButton and tap look up the host's views by it, so
     * it must be set before either is called.
     */
    private int mWidgetId;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // A new provider instance keeps its database in memory, so each test starts with no
        // contacts.
        Robolectric.setupContentProvider(StandInContactsProvider.class, "com.android.contacts");
        shadowOf(mApp).grantPermissions(READ_CONTACTS, WRITE_CONTACTS);
        // The scheduler's queues are static and survive between tests, so they are cleared here;
        // otherwise runPendingWork could run jobs left over from an earlier test.
        StandInJobScheduler.reset();
        mAwm = AppWidgetManager.getInstance(mApp);
    }

    @Test
    public void addExistingContactToSlotThenRemoveIt() throws Exception {
        // addContact returns {contactId, rawContactId}; only the contact id is needed to build the
        // picker's answer below.
        long contactId = StandInContactsProvider.addContact(mApp, "Alice", redPng())[0];
        mWidgetId = shadowOf(mAwm).createWidget(EasyContactWidgetProvider.class, R.layout.easy_contact_widget_layout);
        // A new widget with no contacts keeps the edit button invisible.
        assertEquals(View.INVISIBLE, editButton().getVisibility());
        RemoteViewsFactory factory = EasyContactRemoteViewsFactoryTest.createFactory(mWidgetId);
        factory.onCreate();
        factory.onDataSetChanged();
        // An empty slot renders with an empty name.
        assertEquals("", name(slot(factory, 4)));

        // Empty slot: the add dialog, then "Add existing" and the contacts app's answer.
        tap(factory, 4);
        // Tapping an empty slot starts the add-contact dialog activity, with the tapped position
        // carried as an extra.
        Intent add = shadowOf(mApp).getNextStartedActivity();
        assertEquals(4, add.getIntExtra(EasyContactWidgetProvider.EXTRA_POSITION, -1));
        Activity dialogActivity = Robolectric.buildActivity(AddContactDialogActivity.class, add).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnAddExisting).performClick();
        // "Add existing" must start the contacts picker for a result, with ACTION_PICK.
        ShadowActivity.IntentForResult pick = shadowOf(dialogActivity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // This fakes the picker's answer: RESULT_OK with the chosen contact's URI as data.
        shadowOf(dialogActivity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId)));
        // Runs whatever work the pick enqueued, so that the reload below sees the stored slot.
        StandInJobScheduler.runPendingWork();

        factory.onDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        View contact = slot(factory, 4);
        assertEquals("Alice", name(contact));
        Bitmap photo = image(contact);
        // The stored photo is an 8x8 all-red PNG, so its centre pixel is red whatever size the
        // widget renders it at.
        assertEquals(Color.RED, photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));
        // Once a slot holds a contact, the edit button becomes visible.
        assertEquals(View.VISIBLE, editButton().getVisibility());

        // A filled slot opens the contact's own URI instead of the add dialog.
        tap(factory, 4);
        assertEquals(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
                shadowOf(mApp).getNextStartedActivity().getData());

        // Edit mode: the remove badge, then "Remove".
        editButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StandInJobScheduler.runPendingWork();
        // In edit mode the button's label switches to the "done" text.
        assertEquals(mApp.getString(R.string.easy_contact_text_button_done), editButton().getText().toString());
        factory.onDataSetChanged();
        // After the reload, filled slots show the remove badge in edit mode.
        assertEquals(View.VISIBLE, slot(factory, 4).findViewById(R.id.ivRemove).getVisibility());
        tap(factory, 4);
        // In edit mode a tap starts RemoveEasyContactActivity, and the test confirms its dialog
        // with the positive button.
        Robolectric.buildActivity(RemoveEasyContactActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StandInJobScheduler.runPendingWork();

        factory.onDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        View empty = slot(factory, 4);
        assertEquals("", name(empty));
        assertEquals(View.GONE, empty.findViewById(R.id.ivRemove).getVisibility());
        assertEquals(View.INVISIBLE, editButton().getVisibility());
        // Removing the last contact also turns off the stored edit-mode flag for this widget.
        assertFalse(PreferenceUtils.isToggleEdit(mWidgetId));
    }

    private TextView editButton() {
        return shadowOf(mAwm).getViewFor(mWidgetId).findViewById(R.id.tvEdit);
    }

    /** What the host does on a slot tap: the grid's template filled in with the slot's intent. */
    private void tap(RemoteViewsFactory factory, int position) throws Exception {
        // The slot's fill-in response is stored on its view under the framework's fillInIntent tag
        // id, and the collection view's tag holds the template PendingIntent.
        View item = slot(factory, position);
        RemoteViews.RemoteResponse response =
                (RemoteViews.RemoteResponse) item.getTag(com.android.internal.R.id.fillInIntent);
        PendingIntent template = (PendingIntent)
                shadowOf(mAwm).getViewFor(mWidgetId).findViewById(R.id.collectionView).getTag();
        // The first element of getLaunchOptions is the fill-in intent; send merges it into the
        // template, so the started intent carries the slot's extras or data.
        template.send(mApp, 0, response.getLaunchOptions(item).first);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds an 8x8 bitmap filled with opaque red and returns it as PNG bytes (the quality of 100
     * has no effect on lossless PNG).
     */
    private static byte[] redPng() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
