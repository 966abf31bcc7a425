/*
 * Stores the target grid of a workspace resize and commits it. The picker sheet sets column and
 * row counts and a size-type string here, then asks the workspace to lay its views out again. On
 * apply, updateViewPositionToDB saves the type, copies each view's final cell and span into its
 * ItemInfo, writes changed items to the database and recreates the launcher. One lazily built
 * instance, reached through getInstance, lets the picker and the workspace share these counts and
 * flags.
 */
package com.android.launcher3.grid;

import android.content.Intent;
import android.view.View;

import com.android.launcher3.BubbleTextView;
import com.android.launcher3.CellLayout;
import com.android.launcher3.InvariantDeviceProfile;
import com.android.launcher3.ItemInfo;
import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherAppState;
import com.android.launcher3.LauncherSettings.Favorites;
import com.android.launcher3.LauncherState;
import com.android.launcher3.Utilities;
import com.android.launcher3.Workspace;
import com.android.launcher3.folder.FolderIcon;

import java.util.ArrayList;

public class GridSizeController {

    private  boolean mIsChangingGridSize = false;
    /**
     * Target columns and rows for the next relayout, set by a preset click or by refreshLayout
     * from the current profile.
     */
    private int mNewCountX;
    private int mNewCountY;
    /**
     * Size type that apply writes to device preferences under the grid-size key.
     */
    private String mSizeType = "";
    private boolean mStartChangeSize;
    /**
     * Raised by the picker on each handled click; while it is set, the picker ignores further
     * clicks.
     */
    private boolean mIsAnimRunning = false;

    private static GridSizeController INSTANCE = null;

    private GridSizeController(){

    }

    /**
     * Creates the instance on first use, checking again for null under the class lock so that two
     * first calls cannot each construct one.
     */
    public static GridSizeController getInstance() {
        if (INSTANCE == null) {
            synchronized (GridSizeController.class) {
                if (INSTANCE == null) {
                    INSTANCE = new GridSizeController();
                }
            }
        }
        return INSTANCE;
    }

    public void setChangingGridSize(boolean changingGrid) {
        mIsChangingGridSize = changingGrid;
    }

    public void setNewCountX(int newCountX) {
        mNewCountX = newCountX;
    }

    public void setNewCountY(int newCountY) {
        mNewCountY = newCountY;
    }

    public boolean isChangingGridSize() {
        return mIsChangingGridSize;
    }

    public int getNewCountX() {
        return mNewCountX;
    }

    public int getNewCountY() {
        return mNewCountY;
    }

    public void setSizeType(String sizeType) {
        mSizeType = sizeType;
    }

    public boolean isStartChangeSize() {
        return mStartChangeSize;
    }

    public void setStartChangeSize(boolean startChangeSize) {
        mStartChangeSize = startChangeSize;
    }

    public void setAnimRunning(boolean animRunning) {
        mIsAnimRunning = animRunning;
    }

    public boolean isAnimRunning() {
        return mIsAnimRunning;
    }

    /**
     * Commits the chosen grid in this order: save the size type, commit the workspace's new
     * screen, clear the resize flags, sync every child's ItemInfo with where the relayout placed
     * it, batch the database write, then rebuild the launcher after a delay.
     */
    public void updateViewPositionToDB(Launcher launcher) {
        // update grid size type to sharedpreference
        Utilities.getDevicePrefs(launcher).edit().putString(InvariantDeviceProfile.KEY_GRID_SIZE, mSizeType).apply();
        // Emptied once saved; the picker seeds it again from the matching preset when it next
        // builds its sheet.
        mSizeType = "";

        Workspace workspace = launcher.getWorkspace();
        workspace.commitNewScreenForGrid();
        ArrayList<ItemInfo> updateItems = new ArrayList<>();
        setChangingGridSize(false);
        mStartChangeSize = false;
        for (int i = 0; i < workspace.getScreenOrder().size(); i++) {
            long screenId = workspace.getScreenOrder().get(i);
            CellLayout screen = workspace.getScreenWithId(screenId);
            screen.deleteViewInScreen();
            for (int j = 0; j < screen.getShortcutsAndWidgets().getChildCount(); j++) {
                View child = screen.getShortcutsAndWidgets().getChildAt(j);
                ItemInfo info = (ItemInfo) child.getTag();
                CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
                // Only items whose stored cell, span or screen differ from their layout params are
                // rewritten and queued. For example, an icon stored at cellX 4 that a 4-column
                // layout placed at cellX 3 has the new values copied and its container set to the
                // desktop.
                if (info.cellX != lp.cellX || info.cellY != lp.cellY || info.spanX != lp.cellHSpan ||
                        info.spanY != lp.cellVSpan || info.screenId != screenId) {
                    info.cellX = lp.cellX;
                    info.cellY = lp.cellY;
                    info.spanX = lp.cellHSpan;
                    info.spanY = lp.cellVSpan;
                    info.screenId = screenId;
                    info.container = Favorites.CONTAINER_DESKTOP;
                    child.setTag(info);
                    updateItems.add(info);
                }
                // Cells are marked for every child, changed or not, so the occupancy grid covers
                // all views on the screen.
                screen.markCellsAsOccupiedForView(child);
            }
        }
        // update items to db
        launcher.getModelWriter().updateItemsInDatabase(updateItems);
        workspace.clearData();

        LauncherState.SPRING_LOADED.setChildState(LauncherState.CHILD_STATE_NONE);
        // After 150 ms on the workspace's message queue, resets the shared app state, recreates
        // the activity and broadcasts a clock refresh action.
        workspace.postDelayed(() -> {
            // reload launcher and update layout
            LauncherAppState.getInstance(launcher).resetInstance();
            launcher.recreate();

            // send update clock broadcast
            Intent intent = new Intent(
                    "action_force_update_clock");
            launcher.getApplicationContext().sendBroadcast(intent);
        }, 150);
    }

    /**
     * Seeds the target counts from the current profile, relays the workspace out with them, then
     * after 300 ms shows and remeasures the labels.
     */
    public void refreshLayout(Launcher launcher) {
        setNewCountX(launcher.getDeviceProfile().inv.numColumns);
        setNewCountY(launcher.getDeviceProfile().inv.numRows);
        updateLayout(launcher);
        launcher.getWorkspace().clearData();
        launcher.getWorkspace().postDelayed(() -> updateTextColor(launcher), 300);
    }

    public void updateLayout(Launcher launcher) {
        // update all view in workspace
        Workspace workspace = launcher.getWorkspace();
        workspace.reUpdateView();
    }

    /**
     * Visits each child of each screen in screen order, turning label text on for app icons and
     * folder names, then measuring at exactly the layout-param width and height and requesting
     * layout.
     */
    private void updateTextColor(Launcher launcher) {
        Workspace workspace = launcher.getWorkspace();
        for (int i =0; i < workspace.getScreenOrder().size(); i++) {
            long screenId = workspace.getScreenOrder().get(i);
            CellLayout screen = workspace.getScreenWithId(screenId);
            for (int j = 0 ; j < screen.getShortcutsAndWidgets().getChildCount(); j++) {
                View child = screen.getShortcutsAndWidgets().getChildAt(j);
                if (child instanceof BubbleTextView) {
                    ((BubbleTextView)child).setTextVisibility(true);
                } else if (child instanceof FolderIcon) {
                    ((FolderIcon)child).mFolderName.setTextVisibility(true);
                    // For a folder, the name label becomes the view that is measured, so its own
                    // layout params set the size.
                    child = ((FolderIcon) child).mFolderName;
                }
                child.measure(View.MeasureSpec.makeMeasureSpec(child.getLayoutParams().width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(child.getLayoutParams().height, View.MeasureSpec.EXACTLY));
                child.requestLayout();
            }
        }

    }
}
