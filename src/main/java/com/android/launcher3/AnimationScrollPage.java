/*
 * Lets the user pick one of four page-scroll animation types from a popup, saves the pick under
 * KEY_PREFERENCE in the device preferences and scrolls the workspace one page so the effect shows
 * at once. The popup methods highlight the chosen type, while the static startAnimationScrollPage
 * applies a type's transform to every page of a paged view from its current scroll offset.
 * showPopupMenuSetupAnim binds the text views the highlight code writes to, so it must run before
 * any tap.
 */
package com.android.launcher3;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.launcher3.util.Themes;

/**
 * Class to support animation workspace page
 * key PREFERENCE to receive in settings
 * type of animation workspace page
 */
public class AnimationScrollPage implements View.OnClickListener {

    public static final String KEY_PREFERENCE = "pref_anim_scroll_page";

    /**
     * Type codes stored in the preference, listed in the popup in this order; any unknown code is
     * treated as normal.
     */
    public static final int TYPE_ANIM_NORMAL = 1;

    public static final int TYPE_ANIM_SMOOTH = 2;

    public static final int TYPE_ANIM_STACK = 3;

    public static final int TYPE_ANIM_CUBE = 4;

    private final Context mContext;

    private final Launcher mLauncher;

    private TextView mTextAnimNormal;

    private TextView mTextAnimSmooth;

    private TextView mTextAnimStack;

    private TextView mTextAnimCube;

    private PopupWindow mPopupWindow;

    public AnimationScrollPage(Context context) {
        mContext = context;
        mLauncher = Launcher.getLauncher(mContext);
    }

    /**
     * Returns false without showing anything when the anchor view has no parent; otherwise shows a
     * full-window focusable popup at the bottom of the anchor's root view with the given type
     * highlighted.
     */
    public boolean showPopupMenuSetupAnim(View v, int type) {
        if (mContext == null) return false;
        if (v.getParent() == null) return false;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_menu_anim_scroll_page, null);

        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setAnimationStyle(R.style.AnimationPopup);
        mPopupWindow.showAtLocation(v.getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        mTextAnimNormal = popupView.findViewById(R.id.text_anim_normal);
        mTextAnimSmooth = popupView.findViewById(R.id.text_anim_smooth);
        mTextAnimStack = popupView.findViewById(R.id.text_anim_stack);
        mTextAnimCube = popupView.findViewById(R.id.text_anim_cube);
        setupTextItemAnim(type);

        popupView.findViewById(R.id.anim_scroll_normal).setOnClickListener(this);
        popupView.findViewById(R.id.anim_scroll_smooth).setOnClickListener(this);
        popupView.findViewById(R.id.anim_scroll_stack).setOnClickListener(this);
        popupView.findViewById(R.id.anim_scroll_cube).setOnClickListener(this);
        popupView.findViewById(R.id.popup_anim_scroll_container).setOnClickListener(this);
        return true;
    }

    /**
     * Index 0 to 3 follows normal, smooth, stack, cube; the chosen type gets the accent color and
     * the rest the default popup text color.
     */
    private void setupTextItemAnim(int type) {

        if (mContext == null) return;

        int colorDefault = Themes.getColorResource(mContext, R.color.text_default_popup_menu);
        int colorAccent = Themes.getColorAccent(mContext);

        int[] colors;
        switch (type) {
            case TYPE_ANIM_NORMAL:
                colors = new int[]{colorAccent, colorDefault, colorDefault, colorDefault};
                break;
            case TYPE_ANIM_SMOOTH:
                colors = new int[]{colorDefault, colorAccent, colorDefault, colorDefault};
                break;
            case TYPE_ANIM_STACK:
                colors = new int[]{colorDefault, colorDefault, colorAccent, colorDefault};
                break;
            case TYPE_ANIM_CUBE:
                colors = new int[]{colorDefault, colorDefault, colorDefault, colorAccent};
                break;
            default:
                colors = new int[]{colorAccent, colorDefault, colorDefault, colorDefault};
                break;
        }

        mTextAnimNormal.setTextColor(colors[0]);
        mTextAnimSmooth.setTextColor(colors[1]);
        mTextAnimStack.setTextColor(colors[2]);
        mTextAnimCube.setTextColor(colors[3]);
    }

    @Override
    public void onClick(View view) {
        // Taps are dropped while a page transition runs, so a new pick cannot start another scroll
        // mid-scroll; this covers the close tap too.
        if (mLauncher.getWorkspace().getPageInTransition()) return;
        int id = view.getId();
        int anim;
        switch (id) {
            case R.id.anim_scroll_normal:
                anim = TYPE_ANIM_NORMAL;
                break;
            case R.id.anim_scroll_smooth:
                anim = TYPE_ANIM_SMOOTH;
                break;
            case R.id.anim_scroll_stack:
                anim = TYPE_ANIM_STACK;
                break;
            case R.id.anim_scroll_cube:
                anim = TYPE_ANIM_CUBE;
                break;
            case R.id.popup_anim_scroll_container:
                // close popup menu
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                return;
            default:
                anim = TYPE_ANIM_NORMAL;
                break;
        }
        setupAnimationScrollPage(anim);
    }

    private void setupAnimationScrollPage(int anim) {
        if (mContext == null) return;
        if (mLauncher == null) return;
        setupTextItemAnim(anim);
        // save animation into shared preferences
        Utilities.getDevicePrefs(mContext).edit().putInt(KEY_PREFERENCE, anim).apply();
        Workspace workspace = mLauncher.getWorkspace();
        final int currentPage = workspace.getCurrentPage();
        final int pageCount = workspace.getPageCount();
        // With one page there is nowhere to scroll, so the pick is saved but not previewed.
        if (pageCount == 1) return;
        // Scrolls to a neighbouring page: right from the first and any middle page, left from the
        // last, so with 3 pages and page 2 current it goes to page 1. The next page is set before
        // the scroll starts.
        if (currentPage == 0) {
            workspace.setNextPageWhenScroll(currentPage + 1);
            workspace.scrollRight();
        } else if (currentPage == pageCount - 1) {
            workspace.setNextPageWhenScroll(currentPage - 1);
            workspace.scrollLeft();
        } else {
            workspace.setNextPageWhenScroll(currentPage + 1);
            workspace.scrollRight();
        }
    }

    /**
     * Transforms the pages of pagedView for the type, from each page's scroll progress: 0 in
     * place, 1 a page out to the left, -1 a page out to the right. Pages out of view or in place,
     * and every page under the normal type, stand untransformed.
     */
    public static void startAnimationScrollPage(int type, PagedView pagedView) {
        int width = pagedView.getWidth();
        // Before layout the width is zero and the progress division below would fail, so nothing
        // is done.
        if (width == 0) return;
        for (int i = 0; i < pagedView.getPageCount(); i++) {
            View page = pagedView.getPageAt(i);
            // With width 1000 and scrollX 1300, page 1 gets progress 0.3 and page 2 gets -0.7.
            float progress = (pagedView.getScrollX() - i * width) / (float) width;
            // Every property is reset first, so a page leaving the range or a change of type keeps
            // no earlier transform.
            page.setAlpha(1f);
            page.setScaleX(1f);
            page.setScaleY(1f);
            page.setTranslationX(0f);
            page.setRotationY(0f);
            if (progress == 0 || Math.abs(progress) >= 1) continue;
            switch (type) {
                // At progress -0.7 the page shows at alpha 0.3.
                case TYPE_ANIM_SMOOTH:
                    // The pages fade as they move away from the centre.
                    page.setAlpha(1f - Math.abs(progress));
                    break;
                case TYPE_ANIM_STACK:
                    // The left page stays put, shrinking and fading, while the right one slides over it.
                    if (progress > 0) {
                        // Translating by progress times width cancels the scroll; at progress 0.3
                        // the page shifts 300 px, scales to 0.94 and fades to alpha 0.7.
                        page.setTranslationX(progress * width);
                        page.setScaleX(1f - 0.2f * progress);
                        page.setScaleY(1f - 0.2f * progress);
                        page.setAlpha(1f - progress);
                    }
                    break;
                case TYPE_ANIM_CUBE:
                    // The pages turn about their shared edge, seen from far enough away that a
                    // turned page keeps its shape.
                    page.setCameraDistance(5 * width * pagedView.getResources().getDisplayMetrics().density);
                    // The page moving out left (progress above 0) turns about its right edge and
                    // the incoming one (below 0) about its left edge, so both hinge on the edge
                    // they share; progress 0.3 gives -27 degrees and -0.7 gives 63.
                    page.setPivotX(progress < 0 ? 0 : width);
                    page.setPivotY(page.getHeight() / 2f);
                    page.setRotationY(-90f * progress);
                    break;
            }
        }
    }
}
