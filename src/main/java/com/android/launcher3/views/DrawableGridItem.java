/*
 * Draws a countX by countY grid of squares centred in its bounds, with an intrinsic width and
 * height of mSize. setSelected swaps the one paint between two fixed colours and asks for a
 * redraw.
 */
package com.android.launcher3.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A preview of a countX x countY grid: one square a cell, drawn in the accent colour while
 * selected. Each cell's pitch is ratio times its square.
 */
public class DrawableGridItem extends Drawable {

    private static final int COLOR_SELECTED = 0xFF00897B;
    private static final int COLOR_NORMAL = 0xFF9E9E9E;

    private final int mCountX;
    private final int mCountY;
    private final int mSize;
    /**
     * Pitch over square side: above 1 leaves gaps between the squares, and exactly 1 makes them
     * touch.
     */
    private final float mRatio;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawableGridItem(int countX, int countY, int size, float ratio) {
        mCountX = countX;
        mCountY = countY;
        mSize = size;
        mRatio = ratio;
        mPaint.setColor(COLOR_NORMAL);
    }

    public void setSelected(boolean selected) {
        mPaint.setColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The pitch fits the larger count into the shorter side, so the grid stays square and
        // inside the bounds. Example: bounds 100x80, countX 4, countY 5: pitch = 80 / 5 = 16, and
        // with ratio 1.25 each square is 16 / 1.25 = 12.8.
        float pitch = Math.min(b.width(), b.height()) / (float) Math.max(mCountX, mCountY);
        float cell = pitch / mRatio;
        // Centres the whole grid (pitch * count) in the bounds, then each square in its pitch.
        // With the example: (100 - 64) / 2 = 18, plus (16 - 12.8) / 2 = 1.6, gives left = b.left +
        // 19.6; top is b.top + 0 + 1.6.
        float left = b.left + (b.width() - pitch * mCountX) / 2 + (pitch - cell) / 2;
        float top = b.top + (b.height() - pitch * mCountY) / 2 + (pitch - cell) / 2;
        for (int x = 0; x < mCountX; x++) {
            for (int y = 0; y < mCountY; y++) {
                canvas.drawRect(left + x * pitch, top + y * pitch, left + x * pitch + cell,
                        top + y * pitch + cell, mPaint);
            }
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Only the squares are painted and the gaps stay see-through.
        return PixelFormat.TRANSLUCENT;
    }
}
