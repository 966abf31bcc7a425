/*
 * Builds the home screen in code inside a drag layer: the workspace pages, a text page indicator
 * and a hotseat bar, placed from the device profile. Once the views exist, onCreate starts the
 * model loader, whose results arrive through the bind methods on the main thread. A long press on
 * the workspace opens a menu for aligning items, page transitions, the grid size and settings. A
 * configuration change rebuilds the profile and lays the views out again only when size, rotation
 * or orientation changed, then tells the registered callback.
 */
package com.android.launcher3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.launcher3.grid.GridSizeController;
import com.android.launcher3.grid.GridSizeView;
import com.android.launcher3.model.ModelWriter;
import com.android.launcher3.views.BaseDragLayer;

import java.util.List;

/**
 * The home screen: the workspace's pages, the page indicator and the hotseat in the drag layer.
 */
public class Launcher extends Activity {

    /**
     * Told when HOME is pressed while the launcher shows, and when the UI is laid out anew for a
     * new device profile.
     */
    public interface OnLauncherEventCallback {
        void onHomeEventLauncher();

        void onReapplyUi();
    }

    private LauncherAppState mApp;
    private LauncherModel mModel;
    private DeviceProfile mDeviceProfile;
    private BaseDragLayer mDragLayer;
    private Workspace mWorkspace;
    private TextView mPageIndicator;
    private LinearLayout mHotseat;
    private GridSizeView mGridSizeView;
    private OnLauncherEventCallback mOnLauncherEventCallback;
    private boolean mStarted;

    public static Launcher getLauncher(Context context) {
        // Works for the activity itself or a wrapper whose base context is the launcher; any other
        // context fails the cast.
        if (context instanceof Launcher) {
            return (Launcher) context;
        }
        return (Launcher) ((ContextWrapper) context).getBaseContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = LauncherAppState.getInstance(this);
        mModel = mApp.getModel();
        // Built from the shared grid, so every Launcher in the process sees the same column and
        // row counts.
        mDeviceProfile = new DeviceProfile(this, mApp.getInvariantDeviceProfile());

        mDragLayer = new BaseDragLayer(this);
        mWorkspace = new Workspace(this);
        mWorkspace.setOnLongClickListener(v -> {
            showOptions();
            return true;
        });
        mPageIndicator = new TextView(this);
        mPageIndicator.setId(R.id.page_indicator);
        mPageIndicator.setGravity(Gravity.CENTER);
        mHotseat = new LinearLayout(this);
        mDragLayer.addView(mWorkspace);
        mDragLayer.addView(mPageIndicator);
        mDragLayer.addView(mHotseat);
        // layoutViews sets all three views' parameters before the layer becomes the content view.
        layoutViews();
        setContentView(mDragLayer);

        // Last, so the binds the loader posts find the views already built.
        mModel.startLoader(this);
    }

    /**
     * The hotseat is a bar at the bottom, or on a side in the vertical bar layout: on the right in
     * seascape, on the left otherwise, across from where AlignItems puts its menu.
     */
    private void layoutViews() {
        DeviceProfile dp = mDeviceProfile;
        boolean verticalBar = dp.isVerticalBarLayout();
        // Example: a phone in landscape rotated 270 degrees gets the bar on the right; a portrait
        // phone or any tablet gets it at the bottom.
        int barGravity = verticalBar ? (dp.isSeascape() ? Gravity.RIGHT : Gravity.LEFT) : Gravity.BOTTOM;
        int barSize = dp.hotseatBarSizePx;
        // Only a side bar takes a left or right margin; a bottom bar adds to the bottom margins
        // instead.
        int leftMargin = barGravity == Gravity.LEFT ? barSize : 0;
        int rightMargin = barGravity == Gravity.RIGHT ? barSize : 0;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Example at density 2.75 in portrait: the workspace leaves 66 px for the indicator plus
        // 242 px for the bar, 308 px in all.
        lp.setMargins(leftMargin, 0, rightMargin,
                dp.pageIndicatorSizePx + (verticalBar ? 0 : barSize));
        mWorkspace.setLayoutParams(lp);
        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp.pageIndicatorSizePx,
                Gravity.BOTTOM);
        lp.setMargins(leftMargin, 0, rightMargin,
                verticalBar ? 0 : barSize);
        mPageIndicator.setLayoutParams(lp);
        mHotseat.setOrientation(verticalBar ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        mHotseat.setLayoutParams(new FrameLayout.LayoutParams(verticalBar ? barSize : ViewGroup.LayoutParams.MATCH_PARENT,
                verticalBar ? ViewGroup.LayoutParams.MATCH_PARENT : barSize, barGravity));
        // Existing hotseat items get fresh parameters, since their zero-size axis must follow the
        // new orientation.
        for (int i = 0; i < mHotseat.getChildCount(); i++) {
            mHotseat.getChildAt(i).setLayoutParams(newHotseatItemParams());
        }
    }

    private LinearLayout.LayoutParams newHotseatItemParams() {
        // Weight 1 with zero size along the bar splits it evenly among the icons.
        return mHotseat.getOrientation() == LinearLayout.VERTICAL
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Lets onNewIntent tell a HOME press while the launcher shows from one that brings it
        // back.
        mStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStarted = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean homeWhileShowing = mStarted && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_HOME);
        if (homeWhileShowing && mOnLauncherEventCallback != null) {
            mOnLauncherEventCallback.onHomeEventLauncher();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DeviceProfile dp = new DeviceProfile(this, mApp.getInvariantDeviceProfile());
        // Same size, rotation and orientation means the old layout still fits, so nothing is
        // redone.
        if (!dp.isSameLayout(mDeviceProfile)) {
            // Replaced before layoutViews, which reads this field.
            mDeviceProfile = dp;
            layoutViews();
            if (mOnLauncherEventCallback != null) {
                mOnLauncherEventCallback.onReapplyUi();
            }
        }
    }

    @Override
    public void onBackPressed() {
        GridSizeController controller = GridSizeController.getInstance();
        // Back only ends a grid change in progress: it hides the chooser, clears the controller's
        // flags and the spring-loaded child state, then refreshes the layout.
        if (controller.isChangingGridSize() && mGridSizeView != null) {
            mGridSizeView.hide(true, true);
            controller.setChangingGridSize(false);
            controller.setStartChangeSize(false);
            LauncherState.SPRING_LOADED.setChildState(LauncherState.CHILD_STATE_NONE);
            controller.refreshLayout(this);
        }
    }

    /**
     * The options of a long press on the workspace.
     */
    private void showOptions() {
        String[] options = {getString(R.string.option_align_items),
                getString(R.string.option_page_transition), getString(R.string.option_grid_size),
                getString(R.string.settings)};
        new AlertDialog.Builder(this).setItems(options, (dialog, which) -> {
            // Indexes follow the order of the options array: align, page transition, grid size,
            // and settings for anything else.
            switch (which) {
                case 0:
                    new AlignItems(this).showPopupMenuAlign(getRootView(), AlignItems.ALIGN_NONE);
                    break;
                case 1:
                    // Opens with the saved transition type, or the normal one when none is saved.
                    new AnimationScrollPage(this).showPopupMenuSetupAnim(mWorkspace, Utilities.getDevicePrefs(this)
                            .getInt(AnimationScrollPage.KEY_PREFERENCE, AnimationScrollPage.TYPE_ANIM_NORMAL));
                    break;
                case 2:
                    showGridSizeView();
                    break;
                default:
                    startActivity(new Intent(this, SettingsActivity.class));
                    break;
            }
        }).show();
    }

    /**
     * Opens the grid chooser and marks the grid change as started.
     */
    private void showGridSizeView() {
        GridSizeController controller = GridSizeController.getInstance();
        controller.setChangingGridSize(true);
        controller.setStartChangeSize(true);
        controller.setAnimRunning(false);
        LauncherState.SPRING_LOADED.setChildState(LauncherState.CHILD_STATE_GRID_SIZE);
        // Created once and reused for later openings.
        if (mGridSizeView == null) {
            mGridSizeView = new GridSizeView(this);
        }
        mGridSizeView.show();
    }

    public void bindScreensAndItems(List<Long> screenIds, List<ItemInfoWithIcon> items) {
        // Pages are rebuilt from scratch with the profile's columns and rows before any item is
        // bound, so every item's screen id already has a page.
        mWorkspace.removeAllWorkspaceScreens();
        InvariantDeviceProfile inv = mDeviceProfile.inv;
        for (long screenId : screenIds) {
            mWorkspace.insertNewWorkspaceScreen(screenId, inv.numColumns, inv.numRows);
        }
        for (ItemInfoWithIcon item : items) {
            mWorkspace.bindItem(item);
        }
        // Refreshed last, once the page count is final.
        updatePageIndicator();
    }

    public void bindHotseat(List<AppInfo> apps) {
        mHotseat.removeAllViews();
        for (AppInfo app : apps) {
            BubbleTextView view = new BubbleTextView(this, mDeviceProfile.iconSizePx);
            view.applyFromItemInfo(app);
            // New views get parameters for the current orientation.
            mHotseat.addView(view, newHotseatItemParams());
        }
    }

    /**
     * Applies the current icons to every icon view.
     */
    public void rebindIcons() {
        for (long screenId : mWorkspace.getScreenOrder()) {
            rebindIcons(mWorkspace.getScreenWithId(screenId).getShortcutsAndWidgets());
        }
        rebindIcons(mHotseat);
    }

    private void rebindIcons(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Only icon views tagged with an item by applyFromItemInfo are refreshed; other
            // children are left as they are.
            if (child instanceof BubbleTextView && child.getTag() instanceof ItemInfoWithIcon) {
                ((BubbleTextView) child).applyFromItemInfo((ItemInfoWithIcon) child.getTag());
            }
        }
    }

    public void updatePageIndicator() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < mWorkspace.getPageCount(); i++) {
            // A filled circle marks the current page and hollow ones the rest: three pages with
            // current page index 1 read ○●○.
            dots.append(i == mWorkspace.getCurrentPage() ? '\u25CF' : '\u25CB');
        }
        mPageIndicator.setText(dots);
    }

    public void setOnLauncherEventCallback(OnLauncherEventCallback callback) {
        mOnLauncherEventCallback = callback;
    }

    public DeviceProfile getDeviceProfile() {
        return mDeviceProfile;
    }

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    public LauncherModel getModel() {
        return mModel;
    }

    public ModelWriter getModelWriter() {
        return mModel.getWriter();
    }

    public BaseDragLayer getDragLayer() {
        return mDragLayer;
    }

    public View getHotseat() {
        return mHotseat;
    }

    public View getRootView() {
        return mDragLayer;
    }
}
