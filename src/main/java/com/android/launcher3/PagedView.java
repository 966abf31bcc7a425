/*
 * Lays its children out side by side, each measured to its own full size, and moves between them
 * by horizontal scroll. Touches pass through a GestureDetector: a mostly horizontal scroll starts
 * a drag that follows the finger, and a fling or a release snaps to a page with a 300 ms animator.
 * scrollLeft and scrollRight snap by one page, or to a page set beforehand. mPageInTransition
 * stays true from drag start until a snap ends with no drag running, and onLayout leaves the
 * scroll alone while it is set. Every scroll change, and each snap's end, runs the page effect
 * chosen in the device preferences.
 */
package com.android.launcher3;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages side by side, one screen wide each, swiped horizontally or scrolled to a page. Every
 * scroll step hands the pages to the saved page-transition effect.
 */
public class PagedView extends ViewGroup {

    private static final int INVALID_PAGE = -1;
    private static final int PAGE_SNAP_DURATION = 300;

    protected int mCurrentPage;
    /**
     * INVALID_PAGE means no override; snapToPage resets it, so a page set here applies to one
     * scroll only.
     */
    private int mNextPage = INVALID_PAGE;
    private boolean mPageInTransition;
    private boolean mIsBeingDragged;
    private boolean mFlung;
    private ValueAnimator mScrollAnimator;
    private final GestureDetector mGestureDetector;

    public PagedView(Context context) {
        super(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mFlung = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // A drag starts only when the horizontal distance beats the vertical, leaving
                // vertical swipes to children; once dragging, any direction scrolls. dx is the
                // finger's travel since the previous event, positive when it moves left, so it is
                // added to scrollX.
                if (!mIsBeingDragged && Math.abs(dx) < Math.abs(dy)) return false;
                if (!mIsBeingDragged) {
                    mIsBeingDragged = true;
                    mPageInTransition = true;
                    // mIsBeingDragged is set before cancelling, so the cancelled snap's end
                    // listener keeps mPageInTransition true.
                    if (mScrollAnimator != null) mScrollAnimator.cancel();
                }
                // Clamped to the first and last page: 3 pages 1080 px wide allow 0 to 2160.
                int maxScroll = Math.max(0, getPageCount() - 1) * getWidth();
                scrollTo(Math.max(0, Math.min(maxScroll, getScrollX() + (int) dx)), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (!mIsBeingDragged) return false;
                // mFlung stops the release in dispatchTouchEvent from snapping a second time; a
                // leftward fling (negative vx) goes to the next page.
                mFlung = true;
                snapToPage(vx < 0 ? mCurrentPage + 1 : mCurrentPage - 1);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (!mIsBeingDragged) performLongClick();
            }
        });
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public int getPageCount() {
        return getChildCount();
    }

    public View getPageAt(int index) {
        return getChildAt(index);
    }

    /**
     * True while the pages are dragged or scroll to a page.
     */
    public boolean getPageInTransition() {
        return mPageInTransition;
    }

    /**
     * The page the next scrollLeft or scrollRight lands on.
     */
    public void setNextPageWhenScroll(int page) {
        mNextPage = page;
    }

    public void scrollLeft() {
        snapToPage(mNextPage != INVALID_PAGE ? mNextPage : mCurrentPage - 1);
    }

    public void scrollRight() {
        snapToPage(mNextPage != INVALID_PAGE ? mNextPage : mCurrentPage + 1);
    }

    public void setCurrentPage(int page) {
        if (mScrollAnimator != null) mScrollAnimator.cancel();
        mCurrentPage = Math.max(0, Math.min(page, getPageCount() - 1));
        scrollTo(mCurrentPage * getWidth(), 0);
    }

    protected void snapToPage(int page) {
        mNextPage = INVALID_PAGE;
        final int whichPage = Math.max(0, Math.min(page, getPageCount() - 1));
        if (mScrollAnimator != null) mScrollAnimator.cancel();
        // Set after the cancel, because cancelling fires the old animator's end listener, which
        // may clear the flag.
        mPageInTransition = true;
        mScrollAnimator = ValueAnimator.ofInt(getScrollX(), whichPage * getWidth());
        mScrollAnimator.setDuration(PAGE_SNAP_DURATION);
        mScrollAnimator.addUpdateListener(a -> scrollTo((int) a.getAnimatedValue(), 0));
        mScrollAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The new page is recorded only when the animation ends or is cancelled; until
                // then getCurrentPage returns the previous one.
                mCurrentPage = whichPage;
                if (!mIsBeingDragged) mPageInTransition = false;
                AnimationScrollPage.startAnimationScrollPage(getAnimationType(), PagedView.this);
                onPageEndTransition();
            }
        });
        mScrollAnimator.start();
    }

    protected void onPageEndTransition() {
    }

    private int getAnimationType() {
        return Utilities.getDevicePrefs(getContext()).getInt(AnimationScrollPage.KEY_PREFERENCE,
                AnimationScrollPage.TYPE_ANIM_NORMAL);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        AnimationScrollPage.startAnimationScrollPage(getAnimationType(), this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mIsBeingDragged) {
            mIsBeingDragged = false;
            if (!mFlung) {
                // Rounds to the nearest page: scrollX 1700 at width 1080 gives 1.57, so page 2. A
                // zero width keeps the current page.
                snapToPage(getWidth() == 0 ? mCurrentPage : Math.round(getScrollX() / (float) getWidth()));
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a drag starts, children lose the gesture and further events come to onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // During a drag or snap the scroll is left alone, so a relayout cannot jump the pages
        // mid-motion.
        if (!mPageInTransition) {
            mCurrentPage = Math.max(0, Math.min(mCurrentPage, getPageCount() - 1));
            scrollTo(mCurrentPage * width, 0);
        }
    }
}
