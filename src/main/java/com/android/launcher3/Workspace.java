/*
 * Keeps the home screen's pages in order, each a CellLayout looked up by a long screen id, and
 * places item views on them. reUpdateView re-flows every item onto the grid size that
 * GridSizeController holds, adding screens for items that no longer fit and recording those ids in
 * mScreensForGrid. commitNewScreenForGrid keeps those screens, while clearData, which reUpdateView
 * itself calls first, removes them again. Page-end transitions and re-flows refresh the launcher's
 * page indicator.
 */
package com.android.launcher3;

import android.view.View;
import android.view.ViewGroup;

import com.android.launcher3.grid.GridSizeController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The home screen's pages. Each page is a CellLayout, known by its screen id.
 */
public class Workspace extends PagedView {

    private static final int GRID_ANIM_DURATION = 300;

    private final Launcher mLauncher;
    /**
     * Page order: ids are appended together with addView, so index i here is child i of the
     * PagedView.
     */
    private final ArrayList<Long> mScreenOrder = new ArrayList<>();
    private final HashMap<Long, CellLayout> mWorkspaceScreens = new HashMap<>();
    /** Screens added while the grid chooser previews a smaller grid. */
    private final ArrayList<Long> mScreensForGrid = new ArrayList<>();

    public Workspace(Launcher launcher) {
        super(launcher);
        mLauncher = launcher;
    }

    public ArrayList<Long> getScreenOrder() {
        return mScreenOrder;
    }

    public CellLayout getScreenWithId(long screenId) {
        return mWorkspaceScreens.get(screenId);
    }

    public CellLayout insertNewWorkspaceScreen(long screenId, int countX, int countY) {
        CellLayout screen = new CellLayout(getContext(), countX, countY);
        mWorkspaceScreens.put(screenId, screen);
        mScreenOrder.add(screenId);
        addView(screen);
        return screen;
    }

    /**
     * Also forgets the preview screens, since their views go with the rest.
     */
    public void removeAllWorkspaceScreens() {
        removeAllViews();
        mScreenOrder.clear();
        mWorkspaceScreens.clear();
        mScreensForGrid.clear();
    }

    public void bindItem(ItemInfoWithIcon info) {
        BubbleTextView view = new BubbleTextView(getContext(), mLauncher.getDeviceProfile().iconSizePx);
        view.applyFromItemInfo(info);
        // An item whose screen id is not present gets no view placed.
        CellLayout screen = getScreenWithId(info.screenId);
        if (screen != null) {
            screen.addViewToCellLayout(view, info.cellX, info.cellY, info.spanX, info.spanY);
        }
    }

    @Override
    protected void onPageEndTransition() {
        mLauncher.updatePageIndicator();
    }

    /**
     * Lays every screen out at the grid controller's new counts. Each item keeps the cell of its
     * ItemInfo where that fits; the others take the first free cells from their own screen on, or
     * a screen added for the preview. Views slide from where they stood; the controller's anim
     * flag is cleared when the last one lands.
     */
    public void reUpdateView() {
        GridSizeController controller = GridSizeController.getInstance();
        final int countX = controller.getNewCountX();
        final int countY = controller.getNewCountY();
        ArrayList<View> views = new ArrayList<>();
        HashMap<View, int[]> from = new HashMap<>();
        for (long screenId : mScreenOrder) {
            ViewGroup container = getScreenWithId(screenId).getShortcutsAndWidgets();
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                views.add(child);
                // The old screen id and pixel position, taken before the view leaves its parent,
                // are where its slide starts.
                from.put(child, new int[]{(int) screenId, (int) child.getX(), (int) child.getY()});
            }
            container.removeAllViews();
        }
        // Views of earlier preview screens were collected above, so dropping those screens here
        // loses no items; each call starts again from the committed screens.
        clearData();
        for (long screenId : mScreenOrder) {
            getScreenWithId(screenId).setGridSize(countX, countY);
        }
        // Sorted by screen order, then row by row, left to right, so an earlier item wins a cell
        // that two items now claim.
        views.sort((a, b) -> {
            ItemInfo ia = (ItemInfo) a.getTag();
            ItemInfo ib = (ItemInfo) b.getTag();
            int order = Integer.compare(mScreenOrder.indexOf(ia.screenId), mScreenOrder.indexOf(ib.screenId));
            return order != 0 ? order : Utilities.cellCompareWithTypeAlign(ia.cellX, ia.cellY,
                    ib.cellX, ib.cellY, AlignItems.ALIGN_TOP_LEFT);
        });
        List<View> overflow = new ArrayList<>();
        for (View view : views) {
            ItemInfo info = (ItemInfo) view.getTag();
            CellLayout screen = getScreenWithId(info.screenId);
            // A missing screen or a false return from addViewToCellLayout sends the view to
            // overflow.
            if (screen == null || !screen.addViewToCellLayout(view, info.cellX, info.cellY, info.spanX, info.spanY)) {
                overflow.add(view);
            }
        }
        for (View view : overflow) {
            ItemInfo info = (ItemInfo) view.getTag();
            int[] cell = new int[2];
            CellLayout target = null;
            // The search starts at the item's own screen; indexOf returns -1 for a missing one,
            // clamped to the first screen.
            for (int i = Math.max(0, mScreenOrder.indexOf(info.screenId)); i < mScreenOrder.size() && target == null; i++) {
                CellLayout screen = getScreenWithId(mScreenOrder.get(i));
                if (screen.findCellForSpan(cell, info.spanX, info.spanY)) target = screen;
            }
            if (target == null) {
                long screenId = 0;
                // The new id is one past the largest: ids 0, 1 and 3 give 4; with no screens it
                // stays 0.
                for (long id : mScreenOrder) screenId = Math.max(screenId, id + 1);
                mScreensForGrid.add(screenId);
                target = insertNewWorkspaceScreen(screenId, countX, countY);
                target.findCellForSpan(cell, info.spanX, info.spanY);
            }
            target.addViewToCellLayout(view, cell[0], cell[1], info.spanX, info.spanY);
        }
        // A one-element array so the end-action lambdas can count down the animations still
        // running.
        int[] pending = {0};
        for (View view : views) {
            CellLayout.LayoutParams lp = (CellLayout.LayoutParams) view.getLayoutParams();
            int[] old = from.get(view);
            CellLayout oldScreen = getScreenWithId(old[0]);
            // No slide for views that left their old screen, whose old screen is gone, or that did
            // not move.
            if (oldScreen == null || view.getParent() != oldScreen.getShortcutsAndWidgets()
                    || (old[1] == lp.x && old[2] == lp.y)) {
                continue;
            }
            pending[0]++;
            // Offset back to the old spot, then animate the offset to zero.
            view.setTranslationX(old[1] - lp.x);
            view.setTranslationY(old[2] - lp.y);
            view.animate().translationX(0).translationY(0).setDuration(GRID_ANIM_DURATION)
                    .withEndAction(() -> {
                        if (--pending[0] == 0) controller.setAnimRunning(false);
                    }).start();
        }
        // With nothing to animate, the flag is cleared at once.
        if (pending[0] == 0) controller.setAnimRunning(false);
        mLauncher.updatePageIndicator();
    }

    /**
     * The screens added for the preview become real screens.
     */
    public void commitNewScreenForGrid() {
        mScreensForGrid.clear();
    }

    /**
     * Drops the screens that the preview added and that were not committed.
     */
    public void clearData() {
        for (long screenId : mScreensForGrid) {
            removeView(mWorkspaceScreens.remove(screenId));
            mScreenOrder.remove(screenId);
        }
        mScreensForGrid.clear();
        // Removing trailing screens can leave the current page past the end, so it is clamped to
        // the last one.
        if (mCurrentPage >= getPageCount()) setCurrentPage(getPageCount() - 1);
    }
}
