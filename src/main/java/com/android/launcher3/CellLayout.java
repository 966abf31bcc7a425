/*
 * Places item views on a grid of equal cells and tracks which cells are taken in a boolean array
 * indexed [x][y]. Cell sizes come from the width and height left after padding, divided by the
 * column and row counts; the inner container is measured to exactly that grid and offset by the
 * padding, and each child gets pixel bounds from LayoutParams.setup. The occupied array is kept
 * only by the mark calls: adding a view marks it, while setGridSize and deleteViewInScreen clear
 * everything and leave re-marking to the caller. The searches read only this array, not the
 * children.
 */
package com.android.launcher3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * One page of the workspace: a countX x countY grid of cells. The item views live in its
 * ShortcutAndWidgetContainer, laid out from their cells.
 */
public class CellLayout extends ViewGroup {

    private int mCountX;
    private int mCountY;
    private int mCellWidth;
    private int mCellHeight;
    /**
     * Indexed [column][row]; true means some view's span covers the cell.
     */
    private boolean[][] mOccupied;
    private final ShortcutAndWidgetContainer mShortcutsAndWidgets;

    public CellLayout(Context context, int countX, int countY) {
        super(context);
        // Horizontal padding of 8dp; at density 2.75 that is 22 px on each side.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        mShortcutsAndWidgets = new ShortcutAndWidgetContainer(context);
        addView(mShortcutsAndWidgets);
        setGridSize(countX, countY);
    }

    /**
     * Takes a new grid; the occupied cells are cleared, for the callers to mark again.
     */
    public void setGridSize(int countX, int countY) {
        mCountX = countX;
        mCountY = countY;
        mOccupied = new boolean[countX][countY];
        // Counts must be above zero, since the cell size divides by them. Before the first layout
        // the width is 0, and max(0, ...) keeps the cell sizes at 0 rather than negative.
        updateCellSize(getWidth(), getHeight());
        requestLayout();
    }

    public ViewGroup getShortcutsAndWidgets() {
        return mShortcutsAndWidgets;
    }

    private void updateCellSize(int width, int height) {
        // Example: width 1080 with 22 px padding on each side leaves 1036, so four columns are 259
        // px each; any remainder of the integer division stays unused.
        mCellWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight()) / mCountX;
        mCellHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom()) / mCountY;
    }

    /**
     * Adds the view at the given cells if they lie inside the grid and are free.
     */
    public boolean addViewToCellLayout(View child, int cellX, int cellY, int spanX, int spanY) {
        if (!isRegionFree(cellX, cellY, spanX, spanY)) {
            return false;
        }
        // Reuses the view's LayoutParams when it already has this type, so that object is updated
        // in place.
        LayoutParams lp = child.getLayoutParams() instanceof LayoutParams
                ? (LayoutParams) child.getLayoutParams() : new LayoutParams();
        lp.cellX = lp.tmpCellX = cellX;
        lp.cellY = lp.tmpCellY = cellY;
        lp.cellHSpan = spanX;
        lp.cellVSpan = spanY;
        // Pixel bounds for the current cell size; the container's onMeasure computes them again.
        lp.setup(mCellWidth, mCellHeight);
        mShortcutsAndWidgets.addView(child, lp);
        // Must follow addView: marking ignores views whose parent is not the container.
        markCellsAsOccupiedForView(child);
        return true;
    }

    private boolean isRegionFree(int cellX, int cellY, int spanX, int spanY) {
        // Bounds are checked first so the loops below never index outside the array. A zero span
        // passes and tests no cell, so it reports free.
        if (cellX < 0 || cellY < 0 || cellX + spanX > mCountX || cellY + spanY > mCountY) {
            return false;
        }
        for (int x = cellX; x < cellX + spanX; x++) {
            for (int y = cellY; y < cellY + spanY; y++) {
                if (mOccupied[x][y]) return false;
            }
        }
        return true;
    }

    /**
     * Finds the first free region of the span in row order.
     */
    public boolean findCellForSpan(int[] cellXY, int spanX, int spanY) {
        // Rows outer, columns inner: on a 4-column grid with (0,0) and (1,0) taken, a 2x1 span
        // lands at (2,0). cellXY is written only on success.
        for (int y = 0; y < mCountY; y++) {
            for (int x = 0; x < mCountX; x++) {
                if (isRegionFree(x, y, spanX, spanY)) {
                    cellXY[0] = x;
                    cellXY[1] = y;
                    return true;
                }
            }
        }
        return false;
    }

    public boolean existsEmptyCell() {
        return findCellForSpan(new int[2], 1, 1);
    }

    public void findAllCellAvailable(List<int[]> emptyCells) {
        for (int y = 0; y < mCountY; y++) {
            for (int x = 0; x < mCountX; x++) {
                // Appends to the given list without clearing it, in row order.
                if (!mOccupied[x][y]) emptyCells.add(new int[]{x, y});
            }
        }
    }

    public boolean isOccupied(int x, int y) {
        // No bounds check: coordinates outside the grid throw.
        return mOccupied[x][y];
    }

    /**
     * The item view that covers the cell, or null.
     */
    public View getChildAt(int x, int y) {
        // Linear scan over the children's recorded cells and spans; the first child whose
        // rectangle contains the cell is returned.
        for (int i = 0; i < mShortcutsAndWidgets.getChildCount(); i++) {
            View child = mShortcutsAndWidgets.getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (x >= lp.cellX && x < lp.cellX + lp.cellHSpan
                    && y >= lp.cellY && y < lp.cellY + lp.cellVSpan) {
                return child;
            }
        }
        return null;
    }

    /**
     * The top-left corner of the cell in this layout's coordinates, padding included.
     */
    public void cellToPoint(int cellX, int cellY, int[] result) {
        // Example: cell (2,1) with 259 x 300 px cells, 22 px left padding and no top padding gives
        // (540, 300).
        result[0] = getPaddingLeft() + cellX * mCellWidth;
        result[1] = getPaddingTop() + cellY * mCellHeight;
    }

    public void markCellsAsOccupiedForView(View view) {
        markCellsForView(view, true);
    }

    public void markCellsAsUnoccupiedForView(View view) {
        markCellsForView(view, false);
    }

    private void markCellsForView(View view, boolean value) {
        // Null views and views outside the container change nothing.
        if (view == null || view.getParent() != mShortcutsAndWidgets) return;
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        // The ranges are clamped to the grid, so a span reaching past the edge marks only its
        // cells inside.
        for (int x = Math.max(0, lp.cellX); x < Math.min(mCountX, lp.cellX + lp.cellHSpan); x++) {
            for (int y = Math.max(0, lp.cellY); y < Math.min(mCountY, lp.cellY + lp.cellVSpan); y++) {
                mOccupied[x][y] = value;
            }
        }
    }

    /**
     * A view has landed on the cells of its layout params.
     */
    public void onDropChild(View child) {
        if (child != null) {
            // Makes the container measure and lay out again, so the child's new cell becomes its
            // pixel bounds.
            child.requestLayout();
            markCellsAsOccupiedForView(child);
        }
    }

    /**
     * Clears the occupied cells, so that the views that stay can be marked again.
     */
    public void deleteViewInScreen() {
        mOccupied = new boolean[mCountX][mCountY];
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        updateCellSize(width, height);
        // Measured to a whole number of cells rather than the full inner size, so children line up
        // with the grid.
        mShortcutsAndWidgets.measure(
                MeasureSpec.makeMeasureSpec(mCellWidth * mCountX, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mCellHeight * mCountY, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Offset by the padding, which is why child positions from setup start at 0.
        mShortcutsAndWidgets.layout(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + mShortcutsAndWidgets.getMeasuredWidth(),
                getPaddingTop() + mShortcutsAndWidgets.getMeasuredHeight());
    }

    /**
     * Lays its children out at their cells.
     */
    private class ShortcutAndWidgetContainer extends ViewGroup {

        ShortcutAndWidgetContainer(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
                // Recomputed on each measure from the outer layout's current cell size, so
                // children follow a resize.
                lp.setup(mCellWidth, mCellHeight);
                child.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
                // lp.x and lp.y are relative to this container, not to the CellLayout.
                child.layout(lp.x, lp.y, lp.x + lp.width, lp.y + lp.height);
            }
        }
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        public int cellX;
        public int cellY;
        public int tmpCellX;
        public int tmpCellY;
        public int cellHSpan = 1;
        public int cellVSpan = 1;
        public int x;
        public int y;

        public LayoutParams() {
            super(0, 0);
        }

        /**
         * Width, height and position in pixels from the cell and span.
         */
        public void setup(int cellWidth, int cellHeight) {
            width = cellHSpan * cellWidth;
            height = cellVSpan * cellHeight;
            x = cellX * cellWidth;
            y = cellY * cellHeight;
        }
    }
}
