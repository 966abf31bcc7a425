/*
 * Robolectric tests of the align option: a corner chosen in the popup packs a workspace page
 * toward it in a fixed order. Each result must agree in ItemInfo, layout params, CellLayout
 * occupancy and the favorites table. Tests start a fresh launcher through LauncherTestUtil and
 * settle after each tap, so the worker and animations finish before anything is checked.
 */
package com.android.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.launcher3.model.LauncherDbHelper;
import com.android.launcher3.util.Themes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AlignItemsTest {

    /**
     * Maps the intent URI of each favorites row on one screen to its saved "cellX,cellY"; a later
     * row with the same intent overwrites an earlier one.
     */
    private static Map<String, String> cellsInDatabase(long screenId) {
        Map<String, String> cells = new HashMap<>();
        try (LauncherDbHelper helper = new LauncherDbHelper(RuntimeEnvironment.getApplication());
             Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT intent, cellX, cellY FROM favorites WHERE screen = ?", new String[]{String.valueOf(screenId)})) {
            while (c.moveToNext()) cells.put(c.getString(0), c.getInt(1) + "," + c.getInt(2));
        }
        return cells;
    }

    /**
     * A view counts as placed only when its ItemInfo, layout params, the page's child lookup and
     * occupancy, and its saved row all agree; a zero translationX shows its move animation has
     * ended.
     */
    private static void assertAt(CellLayout page, View view, int x, int y) {
        ItemInfo info = (ItemInfo) view.getTag();
        CellLayout.LayoutParams lp = (CellLayout.LayoutParams) view.getLayoutParams();
        assertEquals(x + "," + y, info.cellX + "," + info.cellY);
        assertEquals(x + "," + y, lp.cellX + "," + lp.cellY);
        assertSame(view, page.getChildAt(x, y));
        assertTrue(page.isOccupied(x, y));
        assertEquals(0f, view.getTranslationX(), 0f);
        assertEquals(cellsInDatabase(info.screenId).get(info.intent.toUri(0)), x + "," + y);
    }

    @Test
    public void tappingACorner_packsThePageTowardItAndSavesTheCells() {
        Launcher launcher = LauncherTestUtil.startLauncher();
        launcher.getWorkspace().setCurrentPage(1);
        CellLayout page = launcher.getWorkspace().getScreenWithId(1);
        View first = page.getChildAt(0, 0);
        View second = page.getChildAt(1, 0);
        PopupWindow popup = LauncherTestUtil.openOption(launcher, 0);
        assertTrue(popup.isShowing());

        popup.getContentView().findViewById(R.id.align_bottom_right).performClick();
        LauncherTestUtil.settle();

        // The 4x5 page's bottom-right corner is (3,4). In bottom-right order (1,0) precedes (0,0),
        // so the second item takes the corner and the first lands beside it at (2,4).
        assertAt(page, second, 3, 4);
        assertAt(page, first, 2, 4);
        assertFalse(page.isOccupied(0, 0) || page.isOccupied(1, 0));
        TextView chosen = popup.getContentView().findViewById(R.id.text_align_bottom_right);
        assertEquals(Themes.getColorAccent(launcher), chosen.getCurrentTextColor());
    }

    @Test
    public void cornerOrder_followsRowsThenColumnsFromTheCorner() {
        // Rows are compared first, from the corner's row, then cells within a row, from the
        // corner's side. Top-left: (3,0) precedes (0,1) because row 0 wins, and (0,0) precedes
        // (1,0).
        assertTrue(Utilities.cellCompareWithTypeAlign(3, 0, 0, 1, AlignItems.ALIGN_TOP_LEFT) < 0);
        assertTrue(Utilities.cellCompareWithTypeAlign(0, 0, 1, 0, AlignItems.ALIGN_TOP_LEFT) < 0);
        // Top-right keeps the rows from the top but runs each row right to left, so (1,0) precedes
        // (0,0).
        assertTrue(Utilities.cellCompareWithTypeAlign(0, 0, 3, 1, AlignItems.ALIGN_TOP_RIGHT) < 0);
        assertTrue(Utilities.cellCompareWithTypeAlign(1, 0, 0, 0, AlignItems.ALIGN_TOP_RIGHT) < 0);
        // Bottom corners start from the bottom row, so (3,1) precedes (0,0); bottom-left runs left
        // to right, and bottom-right right to left.
        assertTrue(Utilities.cellCompareWithTypeAlign(3, 1, 0, 0, AlignItems.ALIGN_BOTTOM_LEFT) < 0);
        assertTrue(Utilities.cellCompareWithTypeAlign(0, 1, 1, 1, AlignItems.ALIGN_BOTTOM_LEFT) < 0);
        assertTrue(Utilities.cellCompareWithTypeAlign(0, 4, 3, 3, AlignItems.ALIGN_BOTTOM_RIGHT) < 0);
        assertTrue(Utilities.cellCompareWithTypeAlign(3, 4, 2, 4, AlignItems.ALIGN_BOTTOM_RIGHT) < 0);
        assertEquals(0, Utilities.cellCompareWithTypeAlign(2, 2, 2, 2, AlignItems.ALIGN_BOTTOM_RIGHT));
    }

    @Test
    public void itemsAlreadyPacked_stayAndTheRestFillTheFreeCells() {
        // Saved home screen: one item already in the top-left corner, two further away.
        LauncherTestUtil.saveItems(new int[][]{{0, 0, 0}, {0, 2, 1}, {0, 3, 3}});
        // Rows are saved before the start so the launcher loads these cells.
        Launcher launcher = LauncherTestUtil.startLauncher();
        CellLayout page = launcher.getWorkspace().getScreenWithId(0);
        View packed = page.getChildAt(0, 0);
        View middle = page.getChildAt(2, 1);
        View last = page.getChildAt(3, 3);
        PopupWindow popup = LauncherTestUtil.openOption(launcher, 0);

        popup.getContentView().findViewById(R.id.align_top_left).performClick();
        // A tap while the items settle is ignored.
        popup.getContentView().findViewById(R.id.align_bottom_right).performClick();
        LauncherTestUtil.settle();
        // In top-left order the items are (0,0), (2,1), (3,3): the first already fills slot (0,0)
        // and stays, the others take (1,0) and (2,0), and the ignored bottom-right tap leaves no
        // trace.
        assertAt(page, packed, 0, 0);
        assertAt(page, middle, 1, 0);
        assertAt(page, last, 2, 0);

        // Packed already: nothing moves.
        popup.getContentView().findViewById(R.id.align_top_left).performClick();
        LauncherTestUtil.settle();
        // Nothing is out of order on the second tap, so the last item is still at (2,0).
        assertAt(page, last, 2, 0);
    }

    @Test
    public void popup_isDismissedByOutsideTapAndHome_andRebuiltOnRotation() {
        Launcher launcher = LauncherTestUtil.startLauncher();
        PopupWindow popup = LauncherTestUtil.openOption(launcher, 0);
        // A tap on the popup's outer container dismisses it.
        popup.getContentView().findViewById(R.id.popup_align_container).performClick();
        assertFalse(popup.isShowing());

        popup = LauncherTestUtil.openOption(launcher, 0);
        // A home intent delivered to the running activity also dismisses the popup.
        LauncherTestUtil.sController.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        assertFalse(popup.isShowing());

        popup = LauncherTestUtil.openOption(launcher, 0);
        popup.getContentView().findViewById(R.id.align_top_right).performClick();
        LauncherTestUtil.settle();
        RuntimeEnvironment.setQualifiers("+land");
        // The configuration change makes the launcher build a new popup, which must keep the
        // top-right choice highlighted.
        LauncherTestUtil.sController.configurationChange(new Configuration(launcher.getResources().getConfiguration()));
        PopupWindow rebuilt = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotSame(popup, rebuilt);
        assertTrue(rebuilt.isShowing());
        assertTrue(launcher.getDeviceProfile().isVerticalBarLayout());
        // The hotseat bar stands on the left, the menu on the right.
        assertEquals(Gravity.LEFT, ((FrameLayout.LayoutParams) launcher.getHotseat().getLayoutParams()).gravity);
        LauncherTestUtil.settle();
        View menu = rebuilt.getContentView().findViewById(R.id.rel_container_align);
        // The menu's right edge meets its parent's width and its left edge is positive, so it sits
        // against the right side.
        assertEquals(((View) menu.getParent()).getWidth(), menu.getRight());
        assertTrue(menu.getLeft() > 0);
        TextView chosen = rebuilt.getContentView().findViewById(R.id.text_align_top_right);
        assertEquals(Themes.getColorAccent(launcher), chosen.getCurrentTextColor());
    }
}
