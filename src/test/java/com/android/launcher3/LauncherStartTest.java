/*
 * Checks the first start against the favorites table. Every row must have a view at its screen and
 * cell whose item targets the row's intent component and which has a top icon. The row count must
 * equal StandInPhone.APPS.length.
 */
package com.android.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.android.launcher3.LauncherSettings.Favorites;
import com.android.launcher3.model.LauncherDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInPhone;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @Test
    public void firstStart_placesEveryAppAtTheCellsTheDatabaseHolds() throws Exception {
        Launcher launcher = LauncherTestUtil.startLauncher();
        Workspace workspace = launcher.getWorkspace();
        int count = 0;
        try (LauncherDbHelper helper = new LauncherDbHelper(launcher);
             Cursor c = helper.getReadableDatabase().query(Favorites.TABLE_NAME, null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                count++;
                CellLayout screen = workspace.getScreenWithId(c.getLong(c.getColumnIndexOrThrow(Favorites.SCREEN)));
                View view = screen.getChildAt(c.getInt(c.getColumnIndexOrThrow(Favorites.CELLX)),
                        c.getInt(c.getColumnIndexOrThrow(Favorites.CELLY)));
                assertNotNull(view);
                // The row holds the intent as a URI string; parsing it with flags 0 recovers the
                // component to compare.
                Intent intent = Intent.parseUri(c.getString(c.getColumnIndexOrThrow(Favorites.INTENT)), 0);
                assertEquals(intent.getComponent(), ((ItemInfo) view.getTag()).getTargetComponent());
                // Index 1 of getCompoundDrawables is the drawable above the label.
                assertNotNull(((BubbleTextView) view).getCompoundDrawables()[1]);
            }
        }
        assertEquals(StandInPhone.APPS.length, count);
        // 4x5: twenty apps on the first page, the rest on the second.
        assertEquals(2, workspace.getPageCount());
        assertEquals(20, workspace.getScreenWithId(0).getShortcutsAndWidgets().getChildCount());
    }
}
