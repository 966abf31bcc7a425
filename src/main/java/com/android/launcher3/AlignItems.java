/*
 * Shows a full-screen popup with four corner choices and, when one is tapped, packs the items of
 * the current workspace page toward that corner by moving them into empty cells. A corner tap
 * highlights the choice and computes the new cells. It writes them to the database and the model,
 * then animates each moved view and commits its layout params when the animation ends.
 * showPopupMenuAlign must run before any tap, because it binds the views the highlight code writes
 * to. mIsAlign blocks taps while a pass runs, and mCurrentAlign lets the popup be rebuilt with the
 * same highlight.
 */
package com.android.launcher3;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.launcher3.model.ModelWriter;
import com.android.launcher3.util.Themes;

import java.util.ArrayList;
import java.util.List;

public class AlignItems implements View.OnClickListener, Launcher.OnLauncherEventCallback {

    /**
     * Corner codes shared by the popup highlight, the cell comparator and the move search;
     * ALIGN_NONE means no corner has been chosen yet.
     */
    public static final int ALIGN_NONE = -1;
    public static final int ALIGN_TOP_LEFT = 1;
    public static final int ALIGN_TOP_RIGHT = 2;
    public static final int ALIGN_BOTTOM_LEFT = 3;
    public static final int ALIGN_BOTTOM_RIGHT = 4;

    private final Context mContext;
    private final Launcher mLauncher;
    private DeviceProfile mDeviceProfile;
    private TextView mTextAlignTopLeft;
    private TextView mTextAlignTopRight;
    private TextView mTextAlignBottomLeft;
    private TextView mTextAlignBottomRight;
    private ImageView mIconTopLeft;
    private ImageView mIconTopRight;
    private ImageView mIconBottomLeft;
    private ImageView mIconBottomRight;
    private PopupWindow mPopupWindow;
    /**
     * True from the moment items start moving until 500 ms later; onClick ignores corner taps
     * while it is set, so a second pass cannot start over running animations.
     */
    private boolean mIsAlign = false;
    /**
     * Last corner chosen, used to restore the highlight when onReapplyUi rebuilds the popup.
     */
    private int mCurrentAlign = ALIGN_NONE;

    public AlignItems(Context context) {
        mContext = context;
        mLauncher = Launcher.getLauncher(mContext);
        mDeviceProfile = mLauncher.getDeviceProfile();
        // Registers for home and UI-reapply events so an open popup can be closed or rebuilt.
        mLauncher.setOnLauncherEventCallback(this);
    }

    /**
     * Returns false and shows nothing when the context, anchor view or device profile is missing;
     * otherwise inflates a new popup, rebinds the view fields and returns true.
     */
    public boolean showPopupMenuAlign(View v, int align) {
        if (mContext == null) return false;
        if (v == null) return false;
        if (mDeviceProfile == null) return false;
        final boolean isVerticalBarLayout = mDeviceProfile.isVerticalBarLayout();
        boolean isSeaScape = mDeviceProfile.isSeascape();
        boolean isRTL = Utilities.isRtl(mContext.getResources());
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_menu_align_items, null);
        mTextAlignTopLeft = popupView.findViewById(R.id.text_align_top_left);
        mTextAlignTopRight = popupView.findViewById(R.id.text_align_top_right);
        mTextAlignBottomLeft = popupView.findViewById(R.id.text_align_bottom_left);
        mTextAlignBottomRight = popupView.findViewById(R.id.text_align_bottom_right);
        mIconTopLeft = popupView.findViewById(R.id.ic_top_left);
        mIconTopRight = popupView.findViewById(R.id.ic_top_right);
        mIconBottomLeft = popupView.findViewById(R.id.ic_bottom_left);
        mIconBottomRight = popupView.findViewById(R.id.ic_bottom_right);

        // With the vertical bar layout the choices are pinned to one side: start for seascape and
        // end otherwise in left-to-right text, swapped in right-to-left, so seascape with RTL pins
        // to the end.
        if (isVerticalBarLayout) {
            View relAlign = popupView.findViewById(R.id.rel_container_align);
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) relAlign.getLayoutParams();
            if (isSeaScape) {
                relativeParams.addRule(isRTL ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_START);
            } else {
                relativeParams.addRule(isRTL ? RelativeLayout.ALIGN_PARENT_START : RelativeLayout.ALIGN_PARENT_END);
            }
        }
        // The popup fills the window and is focusable, so a tap on its background container
        // reaches onClick and dismisses it.
        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setAnimationStyle(R.style.AnimationPopup);
        mPopupWindow.setElevation(mContext.getResources().getDimension(R.dimen.popup_menu_elevation_default));
        if (!isVerticalBarLayout) {
            mPopupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            mPopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
        }
        // Only a real corner is highlighted, since the default branch of setupViewItemAlign would
        // mark top-left and the popup would show a choice never made.
        if (align != ALIGN_NONE) {
            setupViewItemAlign(align);
        }
        popupView.findViewById(R.id.align_top_left).setOnClickListener(this);
        popupView.findViewById(R.id.align_top_right).setOnClickListener(this);
        popupView.findViewById(R.id.align_bottom_left).setOnClickListener(this);
        popupView.findViewById(R.id.align_bottom_right).setOnClickListener(this);
        popupView.findViewById(R.id.popup_align_container).setOnClickListener(this);
        return true;
    }

    /**
     * Colors the four choices, indexed 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right: the
     * chosen one gets the accent color for text and icon tint plus the checked icon, the rest the
     * theme text and icon colors. Any other code, ALIGN_NONE included, is styled like top-left.
     */
    private void setupViewItemAlign(int align) {
        int textColor = Themes.getAttrColor(mContext, android.R.attr.textColorPrimary);
        int iconColor = Themes.getAttrColor(mContext, R.attr.secondPrimaryColor);
        int colorAccent = Themes.getColorAccent(mContext);
        int[] colors;
        int[] colorsBackground;
        int[] icons;
        switch (align) {
            case ALIGN_TOP_LEFT:
                colors = new int[]{colorAccent, textColor, textColor, textColor};
                colorsBackground = new int[]{colorAccent, iconColor, iconColor, iconColor};
                icons = new int[]{R.drawable.ic_align_item_checked, R.drawable.ic_align_item, R.drawable.ic_align_item, R.drawable.ic_align_item};
                break;
            case ALIGN_TOP_RIGHT:
                colors = new int[]{textColor, colorAccent, textColor, textColor};
                colorsBackground = new int[]{iconColor, colorAccent, iconColor, iconColor};
                icons = new int[]{R.drawable.ic_align_item, R.drawable.ic_align_item_checked, R.drawable.ic_align_item, R.drawable.ic_align_item};
                break;
            case ALIGN_BOTTOM_LEFT:
                colors = new int[]{textColor, textColor, colorAccent, textColor};
                colorsBackground = new int[]{iconColor, iconColor, colorAccent, iconColor};
                icons = new int[]{R.drawable.ic_align_item, R.drawable.ic_align_item, R.drawable.ic_align_item_checked, R.drawable.ic_align_item};
                break;
            case ALIGN_BOTTOM_RIGHT:
                colors = new int[]{textColor, textColor, textColor, colorAccent};
                colorsBackground = new int[]{iconColor, iconColor, iconColor, colorAccent};
                icons = new int[]{R.drawable.ic_align_item, R.drawable.ic_align_item, R.drawable.ic_align_item, R.drawable.ic_align_item_checked};
                break;
            default:
                colors = new int[]{colorAccent, textColor, textColor, textColor};
                colorsBackground = new int[]{colorAccent, iconColor, iconColor, iconColor};
                icons = new int[]{R.drawable.ic_align_item_checked, R.drawable.ic_align_item, R.drawable.ic_align_item, R.drawable.ic_align_item};
                break;
        }
        mTextAlignTopLeft.setTextColor(colors[0]);
        mTextAlignTopRight.setTextColor(colors[1]);
        mTextAlignBottomLeft.setTextColor(colors[2]);
        mTextAlignBottomRight.setTextColor(colors[3]);
        mIconTopLeft.setBackgroundTintList(ColorStateList.valueOf(colorsBackground[0]));
        mIconTopRight.setBackgroundTintList(ColorStateList.valueOf(colorsBackground[1]));
        mIconBottomLeft.setBackgroundTintList(ColorStateList.valueOf(colorsBackground[2]));
        mIconBottomRight.setBackgroundTintList(ColorStateList.valueOf(colorsBackground[3]));
        mIconTopLeft.setImageResource(icons[0]);
        mIconTopRight.setImageResource(icons[1]);
        mIconBottomLeft.setImageResource(icons[2]);
        mIconBottomRight.setImageResource(icons[3]);
    }

    private void startAlignItemsInCurrentScreen(int align) {
        if (mLauncher == null) return;
        // The choice is stored and highlighted before any check below, so the popup reflects it
        // even when nothing moves.
        mCurrentAlign = align;
        setupViewItemAlign(align);
        Workspace workspace = mLauncher.getWorkspace();
        LauncherModel model = mLauncher.getModel();
        ModelWriter writer = mLauncher.getModelWriter();
        if (workspace == null || model == null || writer == null) return;
        final int currentPage = workspace.getCurrentPage();
        // get all item info in the current screen
        long screenId = workspace.getScreenOrder().get(currentPage);
        CellLayout cellLayout = workspace.getScreenWithId(screenId);
        if (cellLayout == null) return;
        // A page with no empty cell has nowhere to pack items into, so nothing is done.
        if (!cellLayout.existsEmptyCell()) return;
        ArrayList<ItemInfo> workspaceItem = new ArrayList<>();
        model.getWorkspaceItemsWithScreenId(screenId, workspaceItem, align);
        if (workspaceItem.isEmpty()) return;

        final List<int[]> emptyCellAll = new ArrayList<>();
        cellLayout.findAllCellAvailable(emptyCellAll);
        // Orders the empty cells with the comparator for this corner; every move below takes the
        // cell at index 0.
        emptyCellAll.sort((o1, o2) -> Utilities.cellCompareWithTypeAlign(o1[0], o1[1], o2[0], o2[1], align));
        // -1 means no item lies beyond the first empty cell, so there is nothing to move.
        int pos = findPositionFirstItemMove(emptyCellAll.get(0)[0], emptyCellAll.get(0)[1], workspaceItem, align);
        if (pos == -1) return;
        List<View> view = new ArrayList<>();
        // Every view is looked up by its current cell before any cell changes; if one is missing
        // the pass stops with the model untouched.
        for (int i = 0; i < workspaceItem.size(); i++) {
            ItemInfo itemInfo = workspaceItem.get(i);
            View v = cellLayout.getChildAt(itemInfo.cellX, itemInfo.cellY);
            if (v == null) return;
            view.add(v);
        }
        mIsAlign = true;
        // Each item from pos on takes the front empty cell, and its old cell joins the pool, which
        // is resorted so a cell freed ahead of later items can be taken by them.
        for (int i = pos; i < workspaceItem.size(); i++) {
            int cellXTemp = workspaceItem.get(i).cellX;
            int cellYTemp = workspaceItem.get(i).cellY;
            workspaceItem.get(i).cellX = emptyCellAll.get(0)[0];
            workspaceItem.get(i).cellY = emptyCellAll.get(0)[1];
            emptyCellAll.remove(0);
            emptyCellAll.add(new int[]{cellXTemp, cellYTemp});
            emptyCellAll.sort((o1, o2) -> Utilities.cellCompareWithTypeAlign(o1[0], o1[1], o2[0], o2[1], align));
        }
        // The whole list, unmoved items included, is written to the database and the model for
        // this screen.
        writer.moveItemsInDatabase(workspaceItem, LauncherSettings.Favorites.CONTAINER_DESKTOP, screenId);
        model.updateWorkspaceItemsWithScreen(workspaceItem, screenId);
        int moveItemCount = 0;
        // Only items from pos on are animated, each matched by index with the view gathered before
        // the cells changed.
        for (int i = pos; i < workspaceItem.size(); i++) {
            ItemInfo itemInfo = workspaceItem.get(i);
            int[] position = new int[2];
            cellLayout.cellToPoint(itemInfo.cellX, itemInfo.cellY, position);
            // The left padding is passed so moveView subtracts it from cellToPoint's x when
            // setting the view's X target.
            float offsetX = cellLayout.getPaddingLeft();
            moveView(view.get(i), position, itemInfo, offsetX, cellLayout);
            moveItemCount += 1;
        }
        if (moveItemCount == 0) {
            mIsAlign = false;
        } else {
            // The flag clears 500 ms after the 300 ms animations start, so taps stay ignored until
            // they have had time to finish.
            new Handler().postDelayed(() -> mIsAlign = false, 500);
        }
    }

    /**
     * Returns the index of the first item, in list order, past the first empty cell for the
     * corner: a greater row for top corners, a smaller row for bottom ones, or the same row
     * further from the corner's side. For top-left with first empty cell (2,0) and items at (0,0),
     * (1,0), (0,1), the first two sit in row 0 left of column 2, the third is in row 1, so the
     * result is 2.
     */
    private int findPositionFirstItemMove(int emptyCellX, int emptyCellY, ArrayList<ItemInfo> workspaceItem, int align) {
        for (int pos = 0; pos < workspaceItem.size(); pos++) {
            int cellX = workspaceItem.get(pos).cellX;
            int cellY = workspaceItem.get(pos).cellY;
            if (align == ALIGN_TOP_LEFT || align == ALIGN_TOP_RIGHT) {
                if (cellY > emptyCellY) {
                    return pos;
                }
            } else {
                if (cellY < emptyCellY) {
                    return pos;
                }
            }
            if (cellY == emptyCellY) {
                if (align == ALIGN_TOP_LEFT || align == ALIGN_BOTTOM_LEFT) {
                    if (cellX > emptyCellX) {
                        return pos;
                    }
                } else {
                    if (cellX < emptyCellX) {
                        return pos;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Frees the view's old cells at once so the page no longer counts them as taken, then animates
     * its X and Y to the target over 300 ms.
     */
    private void moveView(View v, int[] position, ItemInfo itemInfo, float offsetX, CellLayout cellLayout) {
        cellLayout.markCellsAsUnoccupiedForView(v);
        v.clearAnimation();
        final ObjectAnimator valueAnim = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat(View.X, position[0] - offsetX),
                PropertyValuesHolder.ofFloat(View.Y, position[1]));
        valueAnim.setDuration(300);
        // A later animator on the same view and properties cancels this one; Android still calls
        // onAnimationEnd after a cancel, so the new cell is committed either way.
        valueAnim.setAutoCancel(true);
        valueAnim.start();
        // Adding the listener after start still catches the end, which only arrives on a later
        // frame.
        valueAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The animated offset is cleared and the layout params take the new cell, both
                // live and tmp values, and the span from itemInfo before onDropChild hands the
                // view back to the layout.
                CellLayout.LayoutParams lp = (CellLayout.LayoutParams) v.getLayoutParams();
                v.setTranslationX(0f);
                v.setTranslationY(0f);
                lp.cellX = lp.tmpCellX = itemInfo.cellX;
                lp.cellY = lp.tmpCellY = itemInfo.cellY;
                lp.cellHSpan = itemInfo.spanX;
                lp.cellVSpan = itemInfo.spanY;
                v.setLayoutParams(lp);
                cellLayout.onDropChild(v);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Top-left is the fallback for any other id.
        int align = ALIGN_TOP_LEFT;
        switch (id) {
            case R.id.align_top_left:
                align = ALIGN_TOP_LEFT;
                break;
            case R.id.align_top_right:
                align = ALIGN_TOP_RIGHT;
                break;
            case R.id.align_bottom_left:
                align = ALIGN_BOTTOM_LEFT;
                break;
            case R.id.align_bottom_right:
                align = ALIGN_BOTTOM_RIGHT;
                break;
            // A tap outside the choices closes the popup without aligning; corner taps leave it
            // open.
            case R.id.popup_align_container:
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                return;
        }
        if (mIsAlign) return;
        startAlignItemsInCurrentScreen(align);
    }

    private void updateDeviceProfile() {
        if (mLauncher == null) return;
        mDeviceProfile = mLauncher.getDeviceProfile();
    }

    @Override
    public void onHomeEventLauncher() {
        // A home event closes an open popup.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    @Override
    public void onReapplyUi() {
        // Only a showing popup is rebuilt: it is closed, the device profile reread so a switch
        // into or out of the vertical bar layout takes effect, then shown again on the root view
        // with the last corner highlighted.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            if (mLauncher != null && mLauncher.getRootView() != null) {
                updateDeviceProfile();
                showPopupMenuAlign(mLauncher.getRootView(), mCurrentAlign);
            }
        }
    }
}
