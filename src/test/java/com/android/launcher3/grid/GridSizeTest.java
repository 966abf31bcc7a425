/*
 * Robolectric tests of the grid-size chooser. Each test saves items or a grid type, starts the
 * launcher through LauncherTestUtil and opens the chooser as option 2. It then taps preset icons
 * or the apply and cancel buttons, settling the main looper after each step. A tap only previews a
 * grid: views move but nothing is saved, so assertLaidOut runs with its saved-cell check off.
 * After cancel or apply, views must stand again on the cells and screens held in their ItemInfo.
 * Apply relaunches the launcher, so later checks read the new instance from
 * LauncherTestUtil.sController.
 */
package com.android.launcher3.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.launcher3.CellLayout;
import com.android.launcher3.InvariantDeviceProfile;
import com.android.launcher3.ItemInfo;
import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherState;
import com.android.launcher3.LauncherTestUtil;
import com.android.launcher3.R;
import com.android.launcher3.Utilities;
import com.android.launcher3.Workspace;
import com.android.launcher3.model.LauncherDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GridSizeTest {

    /** Seventeen items on one page: at 4x4 the last one needs a page of its own. */
    private static void saveSeventeenItems() {
        int[][] cells = new int[17][];
        // The second and third values run (i % 4, i / 4), four to a row. Items 0 to 15 fill rows 0
        // to 3, and item 16 lands at (0, 4), the fifth row, which only a grid with at least five
        // rows can hold.
        for (int i = 0; i < cells.length; i++) cells[i] = new int[]{0, i % 4, i / 4};
        LauncherTestUtil.saveItems(cells);
    }

    private static void openGridChooser(Launcher launcher) {
        LauncherTestUtil.openOption(launcher, 2);
        // Callers look up the chooser's views through the drag layer right after this, so the
        // looper is settled first.
        LauncherTestUtil.settle();
    }

    private static boolean isBold(Launcher launcher, int textId) {
        Typeface typeface = ((TextView) launcher.getDragLayer().findViewById(textId)).getTypeface();
        // A view with no typeface counts as not bold.
        return typeface != null && typeface.isBold();
    }

    /**
     * Every item's view stands inside the grid of its page, on its own cells.
     */
    private static int assertLaidOut(Workspace workspace, int countX, int countY, boolean atSavedCells) {
        int items = 0;
        for (long screenId : workspace.getScreenOrder()) {
            CellLayout screen = workspace.getScreenWithId(screenId);
            ViewGroup container = screen.getShortcutsAndWidgets();
            // Cells are keyed as "x,y" strings per screen, so a second view on the same origin
            // cell makes add return false and fails the test; only origin cells are checked, not
            // spans.
            Set<String> cells = new HashSet<>();
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
                ItemInfo info = (ItemInfo) child.getTag();
                assertTrue(lp.cellX < countX && lp.cellY < countY);
                assertTrue(cells.add(lp.cellX + "," + lp.cellY));
                assertTrue(screen.isOccupied(lp.cellX, lp.cellY));
                // This check only holds once the grid is applied or cancelled, because a preview
                // moves views without writing their ItemInfo.
                if (atSavedCells) {
                    assertEquals(info.cellX + "," + info.cellY + "," + info.screenId,
                            lp.cellX + "," + lp.cellY + "," + screenId);
                }
                // The count spans every screen, so callers can check that no item went missing
                // across pages.
                items++;
            }
        }
        return items;
    }

    @Test
    public void previewAndApply_relaunchesAtTheNewGridWithEveryItemSaved() {
        saveSeventeenItems();
        Launcher launcher = LauncherTestUtil.startLauncher();
        openGridChooser(launcher);
        // With the chooser open, the hotseat is hidden, the preset for the current 4x5 grid is
        // bold and the page indicator is moved up.
        assertEquals(View.GONE, launcher.getHotseat().getVisibility());
        assertTrue(isBold(launcher, R.id.text_grid_2));
        assertEquals(LauncherState.CHILD_STATE_GRID_SIZE, LauncherState.SPRING_LOADED.getChildState());
        View indicator = launcher.getDragLayer().findViewById(R.id.page_indicator);
        assertTrue(indicator.getTranslationY() < 0);

        launcher.getDragLayer().findViewById(R.id.grid_icon1).performClick();
        LauncherTestUtil.settle();
        assertTrue(isBold(launcher, R.id.text_grid_1));
        assertFalse(isBold(launcher, R.id.text_grid_2));
        assertFalse(GridSizeController.getInstance().isAnimRunning());
        // At 4x4, sixteen items fill the first page and the seventeenth spills onto a second, so
        // all 17 views lie within 4x4 bounds on two pages.
        assertEquals(17, assertLaidOut(launcher.getWorkspace(), 4, 4, false));
        assertEquals(2, launcher.getWorkspace().getPageCount());

        launcher.getDragLayer().findViewById(R.id.grid_layout_apply).performClick();
        // The 200 ms idle lets delayed work posted by apply run before the looper is settled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        LauncherTestUtil.settle();
        // Apply replaces the activity, so the old reference is stale and every later check reads
        // the new instance.
        Launcher relaunched = LauncherTestUtil.sController.get();
        assertNotSame(launcher, relaunched);
        // "3" is the saved type for 4x4, as the mapping in
        // savedType_mapsToItsGridAndSelectsItsPreset shows.
        assertEquals("3", Utilities.getDevicePrefs(relaunched).getString(InvariantDeviceProfile.KEY_GRID_SIZE, null));
        assertEquals(4, relaunched.getDeviceProfile().inv.numRows);
        assertEquals(17, assertLaidOut(relaunched.getWorkspace(), 4, 4, true));
        assertEquals(2, relaunched.getWorkspace().getPageCount());
        // The database must still hold 17 items, and a MAX(cellY) of 3 shows that the item saved
        // in row 4 was rewritten into the four rows of the new grid.
        try (LauncherDbHelper helper = new LauncherDbHelper(relaunched);
             Cursor c = helper.getReadableDatabase().rawQuery("SELECT COUNT(*), MAX(cellY) FROM favorites", null)) {
            c.moveToFirst();
            assertEquals(17, c.getInt(0));
            assertEquals(3, c.getInt(1));
        }
    }

    @Test
    public void cancel_bringsBackTheAppliedGrid() {
        saveSeventeenItems();
        Launcher launcher = LauncherTestUtil.startLauncher();
        Workspace workspace = launcher.getWorkspace();
        openGridChooser(launcher);
        launcher.getDragLayer().findViewById(R.id.grid_icon1).performClick();
        LauncherTestUtil.settle();
        assertEquals(2, workspace.getPageCount());
        // This is only a preview: the second page exists, but no saved cell has changed.
        assertLaidOut(workspace, 4, 4, false);

        launcher.getDragLayer().findViewById(R.id.grid_layout_cancel).performClick();
        LauncherTestUtil.settle();
        // Cancel removes the chooser's views and undoes the changes made on opening: the hotseat
        // is shown at full alpha and the page indicator is back at zero translation.
        assertNull(launcher.getDragLayer().findViewById(R.id.grid_icon1));
        assertEquals(View.VISIBLE, launcher.getHotseat().getVisibility());
        assertEquals(1f, launcher.getHotseat().getAlpha(), 0f);
        assertEquals(0f, launcher.getDragLayer().findViewById(R.id.page_indicator).getTranslationY(), 0f);
        assertEquals(1, workspace.getPageCount());
        // Back at 4x5, the fifth row holds item 16 again, so one page holds all 17 at their saved
        // cells.
        assertEquals(17, assertLaidOut(workspace, 4, 5, true));
        assertFalse(GridSizeController.getInstance().isChangingGridSize());

        // The chooser opens again and takes the first tap.
        openGridChooser(launcher);
        // grid_icon4 previews 5x6; every 4x5 cell fits inside it, so items keep their saved cells
        // on one page.
        launcher.getDragLayer().findViewById(R.id.grid_icon4).performClick();
        LauncherTestUtil.settle();
        assertEquals(1, workspace.getPageCount());
        assertLaidOut(workspace, 5, 6, true);
    }

    @Test
    public void savedType_mapsToItsGridAndSelectsItsPreset() {
        // The three arrays line up by index: saved type, expected columns and rows, and the preset
        // whose text must be bold. Types "1" and "4" both give 4x5 and select the same preset.
        String[] types = {"1", "3", "4", "5", "6"};
        int[][] grids = {{4, 5}, {4, 4}, {4, 5}, {5, 5}, {5, 6}};
        int[] presets = {R.id.text_grid_2, R.id.text_grid_1, R.id.text_grid_2, R.id.text_grid_3, R.id.text_grid_4};
        for (int i = 0; i < types.length; i++) {
            // commit writes synchronously, so the launcher started next reads this type.
            Utilities.getDevicePrefs(RuntimeEnvironment.getApplication()).edit()
                    .putString(InvariantDeviceProfile.KEY_GRID_SIZE, types[i]).commit();
            Launcher launcher = LauncherTestUtil.startLauncher();
            InvariantDeviceProfile inv = launcher.getDeviceProfile().inv;
            // The type is the assertion message, which names the failing case.
            assertEquals(types[i], grids[i][0] + "x" + grids[i][1], inv.numColumns + "x" + inv.numRows);
            openGridChooser(launcher);
            assertTrue(types[i], isBold(launcher, presets[i]));
            // Apply with no tap keeps the type of the selected preset.
            launcher.getDragLayer().findViewById(R.id.grid_layout_apply).performClick();
            // For type "1" the selected preset is the one for type "4", so apply stores "4". This
            // check runs before settling, ahead of the relaunch.
            assertEquals(i == 0 ? "4" : types[i], Utilities.getDevicePrefs(launcher)
                    .getString(InvariantDeviceProfile.KEY_GRID_SIZE, null));
            // Settling lets the relaunch started by apply finish before the next iteration writes
            // its type.
            LauncherTestUtil.settle();
        }
    }
}
