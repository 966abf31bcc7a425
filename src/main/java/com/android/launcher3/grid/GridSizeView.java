/*
 * Shows a bottom sheet in the drag layer for picking the workspace grid among four presets, 4x4,
 * 4x5, 5x5 and 5x6, plus apply and cancel buttons, and acts as the click listener for all of them.
 * A preset click stores its counts and size type in the shared GridSizeController, asks the
 * workspace to relay out and moves the highlight to the clicked preset. Apply hands the commit to
 * the controller, and cancel goes through the launcher's back handling. show and hide swap the
 * sheet with the hotseat and shift the page indicator so the sheet does not cover it.
 */
package com.android.launcher3.grid;

import android.animation.Animator;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.launcher3.DeviceProfile;
import com.android.launcher3.InvariantDeviceProfile;
import com.android.launcher3.Launcher;
import com.android.launcher3.R;
import com.android.launcher3.anim.AnimationSuccessListener;
import com.android.launcher3.util.Log;
import com.android.launcher3.views.BaseDragLayer;
import com.android.launcher3.views.DrawableGridItem;

public class GridSizeView implements View.OnClickListener{

    private static final String TAG = "GridSizeView";
    /**
     * Duration in milliseconds of every sheet, hotseat and page-indicator animation here.
     */
    public static final int SHOW_GRID_LAYOUT_DURATION = 250;
    private final Launcher mLauncher;
    /**
     * Null before the first show and after a removing hide; show relies on this to decide whether
     * to build the sheet again.
     */
    private LinearLayout mGridChooseLayout;

    public GridSizeView(Launcher launcher) {
        mLauncher = launcher;
    }

    /**
     * Inflates the sheet, wires the apply and cancel buttons, builds one preview per preset
     * marking the one that matches the applied grid, and adds the sheet to the drag layer.
     */
    public void createGridChooseLayout() {
        Log.d(TAG, "createGridChooseLayout");
        mGridChooseLayout = (LinearLayout) LayoutInflater.from(mLauncher)
                .inflate(R.layout.grid_item_layout, null);
        DeviceProfile grid = mLauncher.getDeviceProfile();
        mGridChooseLayout.findViewById(R.id.grid_layout_apply).setOnClickListener(this);
        mGridChooseLayout.findViewById(R.id.grid_layout_cancel).setOnClickListener(this);

        ImageView imageView1 = mGridChooseLayout.findViewById(R.id.grid_icon1);
        ImageView imageView2 = mGridChooseLayout.findViewById(R.id.grid_icon2);
        ImageView imageView3 = mGridChooseLayout.findViewById(R.id.grid_icon3);
        ImageView imageView4 = mGridChooseLayout.findViewById(R.id.grid_icon4);

        TextView textView1 = mGridChooseLayout.findViewById(R.id.text_grid_1);
        TextView textView2 = mGridChooseLayout.findViewById(R.id.text_grid_2);
        TextView textView3 = mGridChooseLayout.findViewById(R.id.text_grid_3);
        TextView textView4 = mGridChooseLayout.findViewById(R.id.text_grid_4);

        int iconSize = mLauncher.getResources().getDimensionPixelSize(R.dimen.grid_item_icon_size);
        InvariantDeviceProfile idp = grid.inv;
        // The presets here follow the grid_icon1 to grid_icon4 order that onClick maps to the same
        // counts and to size types "3" to "6".
        createIconAndText(imageView1, textView1, 4, 4, iconSize, idp);
        createIconAndText(imageView2, textView2, 4, 5, iconSize, idp);
        createIconAndText(imageView3, textView3, 5, 5, iconSize, idp);
        createIconAndText(imageView4, textView4, 5, 6, iconSize, idp);
        // The sheet was inflated with no parent, so these params give it full width, its own
        // height and a place at the bottom of the drag layer.
        BaseDragLayer.LayoutParams layoutParams = new BaseDragLayer.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        mLauncher.getDragLayer().addView(mGridChooseLayout, layoutParams);
    }

    public void show() {
        Log.d(TAG, "show");
        // The first show builds the sheet and hides the hotseat at once. Later shows fade the kept
        // sheet back in, dropping a running hide's listener so it cannot detach the sheet, and
        // fade the hotseat out.
        if (mGridChooseLayout == null) {
            createGridChooseLayout();
            mLauncher.getHotseat().setVisibility(View.GONE);
        } else {
            mGridChooseLayout.animate().alpha(1f).setDuration(SHOW_GRID_LAYOUT_DURATION)
                    .translationY(0f).setListener(null).start();
            mLauncher.getHotseat().animate().alpha(0f).setDuration(SHOW_GRID_LAYOUT_DURATION).start();
        }

        // Posted so the sheet has been laid out and its top is known. For example, with the
        // sheet's top at 1800 and the indicator's bottom at 1850, the indicator moves up by 50; if
        // the sheet's top is not above the indicator's bottom, the offset is 0.
        mGridChooseLayout.post(()-> {
            View pageIndicator = mLauncher.getDragLayer().findViewById(R.id.page_indicator);
            if (pageIndicator != null && mGridChooseLayout != null) {
                pageIndicator.setTranslationY(mGridChooseLayout.getTop() < pageIndicator.getBottom()
                        ? mGridChooseLayout.getTop() - pageIndicator.getBottom() : 0);
            }
        });
    }

    /**
     * isRemove detaches the sheet and nulls it so the next show rebuilds it; otherwise the sheet
     * only fades out and slides down by its height, and stays attached. isAnim chooses an animated
     * or an immediate hotseat return when removing.
     */
    public void hide(boolean isRemove, boolean isAnim) {
        if (mGridChooseLayout == null) {
            return;
        }
        Log.d(TAG, "hide - isRemove: " + isRemove + " - anim: " + isAnim);
        // Only a removing hide restores the hotseat here and animates the page indicator back to
        // its resting offset.
        if (isRemove) {
            if (isAnim) {
                mLauncher.getHotseat().setAlpha(0f);
                mLauncher.getHotseat().setVisibility(View.VISIBLE);
                mLauncher.getHotseat().animate().alpha(1f).setDuration(SHOW_GRID_LAYOUT_DURATION).start();
            } else {
                mLauncher.getHotseat().setAlpha(1f);
                mLauncher.getHotseat().setVisibility(View.VISIBLE);
            }
            mLauncher.getDragLayer().findViewById(R.id.page_indicator).animate()
                    .translationY(0).setDuration(SHOW_GRID_LAYOUT_DURATION).start();
        }

        // Immediate removal: the sheet leaves the drag layer at once with no animation.
        if (isRemove && !isAnim) {
            mLauncher.getDragLayer().removeView(mGridChooseLayout);
            mGridChooseLayout = null;
        } else {
            // With animation, detaching waits for the listener's success callback, and only when
            // isRemove is set; a non-removing hide leaves the faded sheet in place.
            mGridChooseLayout.animate().alpha(0f).setDuration(SHOW_GRID_LAYOUT_DURATION)
                    .translationY(mGridChooseLayout.getHeight()).setListener(new AnimationSuccessListener() {
                @Override
                public void onAnimationSuccess(Animator animator) {
                    if (isRemove) {
                        mLauncher.getDragLayer().removeView(mGridChooseLayout);
                        mGridChooseLayout = null;
                    }
                }
            }).start();
            mLauncher.getHotseat().setAlpha(1f);
            mLauncher.getHotseat().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // A click on the preset that is already selected changes nothing.
        if (v.isSelected()) {
            return;
        }
        GridSizeController gridController = GridSizeController.getInstance();
        // The flag is raised before the switch, so the apply and cancel buttons raise it as well.
        if (gridController.isAnimRunning()) {
            return;
        }
        gridController.setAnimRunning(true);
        switch (v.getId()) {
            case R.id.grid_icon1 :
                gridController.setNewCountX(4);
                gridController.setNewCountY(4);
                gridController.setSizeType("3");
                break;
            case R.id.grid_icon2 :
                gridController.setNewCountX(4);
                gridController.setNewCountY(5);
                gridController.setSizeType("4");
                break;
            case R.id.grid_icon3 :
                gridController.setNewCountX(5);
                gridController.setNewCountY(5);
                gridController.setSizeType("5");
                break;
            case R.id.grid_icon4 :
                gridController.setNewCountX(5);
                gridController.setNewCountY(6);
                gridController.setSizeType("6");
                break;
            // Apply and cancel return here, so they skip the relayout and highlight update below.
            case R.id.grid_layout_apply : {
                GridSizeController.getInstance().updateViewPositionToDB(mLauncher);
                return;
            }
            case R.id.grid_layout_cancel : {
                mLauncher.onBackPressed();
                return;
            }
            default :
                break;
        }
        // Reached after a preset click or an unknown id; the workspace is laid out with whatever
        // target counts the controller now holds.
        GridSizeController.getInstance().updateLayout(mLauncher);
        updateUI(v);
    }

    /**
     * Works out the grid now applied from idp.mGridViewSize. "1" means take the profile's own
     * columns and rows, and "3" to "6" are fixed presets. Any other value leaves the current grid
     * at 0x0, so no preset is selected. The matching preset seeds the controller's size type, so
     * an apply with no click keeps the current type.
     */
    private void createIconAndText(ImageView iv, TextView text,
                                   final int countX, final int countY, final int iconSize, InvariantDeviceProfile idp) {
        int currentX = 0;
        int currentY = 0;
        boolean isSelected = false;
        String currentType = "";
        String sizeType = idp.mGridViewSize;
        switch (sizeType) {
            case "1":
                currentX = idp.numColumns;
                currentY = idp.numRows;
                currentType = getTypeByCount(currentX, currentY);
                break;
            case "3":
                currentX = 4;
                currentY = 4;
                currentType = "3";
                break;
            case "4":
                currentX = 4;
                currentY = 5;
                currentType = "4";
                break;
            case "5":
                currentX = 5;
                currentY = 5;
                currentType = "5";
                break;
            case "6":
                currentX = 5;
                currentY = 6;
                currentType = "6";
                break;
        }
        // Only the preset whose counts equal the applied grid is selected. For example, with
        // mGridViewSize "4" the applied grid is 4x5, so only the call for 4x5 marks its preview
        // and bolds its label.
        if (currentX == countX && currentY == countY) {
            isSelected = true;
        }
        if (isSelected) {
            GridSizeController.getInstance().setSizeType(currentType);
        }
        createIcon(iv, text, countX, countY, iconSize, isSelected);
        iv.setOnClickListener(this);
    }

    /**
     * Draws a square preview of the preset at iconSize pixels, syncs the selected state on both
     * the view and its drawable, and labels it with the counts, such as "5x6", in bold when
     * selected.
     */
    private void createIcon(ImageView iv, TextView tv, final int countX, final int countY,
                            final int iconSize, final boolean isSelected) {
        DrawableGridItem drawable = new DrawableGridItem(countX, countY, iconSize, 1.2f);
        drawable.setBounds(0, 0, iconSize, iconSize);
        drawable.setSelected(isSelected);
        iv.setSelected(isSelected);
        iv.setImageDrawable(drawable);
        iv.setOnClickListener(this);
        tv.setText(countX + "x" + countY);
        if (isSelected) {
            tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        } else {
            tv.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * Walks the first child of the sheet, expecting each preset item to be a RelativeLayout with
     * its icon at index 0 and its label at index 1; other child types are skipped.
     */
    private void updateUI(View v) {
        ViewGroup gridLayoutItems = (ViewGroup)mGridChooseLayout.getChildAt(0);
        for (int i = 0; i < gridLayoutItems.getChildCount(); i++) {
            View view = gridLayoutItems.getChildAt(i);
            if (view instanceof RelativeLayout) {
                RelativeLayout itemView = (RelativeLayout) view;
                ImageView iv = (ImageView) itemView.getChildAt(0);
                TextView tv = (TextView) itemView.getChildAt(1);
                Drawable drawable = iv.getDrawable();
                // Only the item whose icon id matches the clicked view is selected and bolded;
                // every other item is cleared, so a single preset stays highlighted.
                if (v.getId() == iv.getId()) {
                    iv.setSelected(true);
                    ((DrawableGridItem) drawable).setSelected(true);
                    tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                } else {
                    iv.setSelected(false);
                    ((DrawableGridItem) drawable).setSelected(false);
                    tv.setTypeface(Typeface.DEFAULT);
                }
            }
        }
    }

    /**
     * Maps a column and row pair to its preset size type; any pair other than the four presets
     * falls back to "5". For example, a profile of 5 columns by 6 rows gives "6".
     */
    private String getTypeByCount(int x, int y) {
        if (x == 4 && y == 4) {
            return "3";
        } else if (x == 4 && y == 5){
            return "4";
        } else if (x == 5 && y == 5) {
            return "5";
        } else if (x == 5 && y == 6){
            return "6";
        }
        return "5";
    }
}
