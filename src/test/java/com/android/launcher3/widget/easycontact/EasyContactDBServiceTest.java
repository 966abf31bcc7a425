/*
 * Checks that EasyContactDBService ignores add and remove intents missing any of position, raw
 * contact id or widget id. One complete add for position 3 is queued first. Then, for each missing
 * extra, an add at position 5 and a remove at position 3 are queued, followed by an empty intent.
 * After StandInJobScheduler.runPendingWork, exactly the first row must remain in the Data table
 * under the service's mimetype.
 */
package com.android.launcher3.widget.easycontact;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInContactsProvider;
import stubs.StandInJobScheduler;

@RunWith(RobolectricTestRunner.class)
public class EasyContactDBServiceTest {

    @Test
    public void intentsWithMissingIdsStoreAndRemoveNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(StandInContactsProvider.class, "com.android.contacts");
        StandInJobScheduler.reset();
        long rawContactId = StandInContactsProvider.addContact(app, "Alice", null)[1];
        String[] ids = {EasyContactDBService.EXTRA_POSITION, EasyContactDBService.EXTRA_RAW_CONTACT_ID,
                AppWidgetManager.EXTRA_APPWIDGET_ID};

        // The complete add is queued first, so each incomplete remove targets an existing row and
        // would show itself by deleting it.
        EasyContactDBService.enqueueWork(app, EasyContactDBService.getAddEasyContactIntent(3, rawContactId, 7));
        for (String missing : ids) {
            Intent add = EasyContactDBService.getAddEasyContactIntent(5, rawContactId, 7);
            add.removeExtra(missing);
            EasyContactDBService.enqueueWork(app, add);
            Intent remove = EasyContactDBService.getRemoveEasyContactIntent(3, rawContactId, 7);
            remove.removeExtra(missing);
            EasyContactDBService.enqueueWork(app, remove);
        }
        EasyContactDBService.enqueueWork(app, new Intent());
        StandInJobScheduler.runPendingWork();

        try (Cursor rows = app.getContentResolver().query(Data.CONTENT_URI,
                new String[] {Data.RAW_CONTACT_ID, Data.DATA1, Data.DATA2}, Data.MIMETYPE + "=?",
                new String[] {EasyContactDBService.EASY_CONTACT_MIMETYPE}, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals(rawContactId, rows.getLong(0));
            // DATA1 holds the position and DATA2 the widget id, read back as strings.
            assertEquals("3", rows.getString(1));
            assertEquals("7", rows.getString(2));
        }
    }
}
