/*
 * A one-line centered label with the item's icon above it at a fixed pixel size; the item stays as
 * the view's tag so the icon can be applied again later.
 */
package com.android.launcher3;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

import com.android.launcher3.graphics.DrawableFactory;

/**
 * An app's icon with its label below.
 */
public class BubbleTextView extends TextView {

    private final int mIconSize;
    private final int mTextColor;

    public BubbleTextView(Context context, int iconSize) {
        super(context);
        mIconSize = iconSize;
        setGravity(Gravity.CENTER_HORIZONTAL);
        setMaxLines(1);
        setTextSize(12);
        // Read after the text setup so setTextVisibility can bring this color back after hiding
        // the label.
        mTextColor = getCurrentTextColor();
    }

    public void applyFromItemInfo(ItemInfoWithIcon info) {
        setTag(info);
        setText(info.title);
        Drawable icon = DrawableFactory.get(getContext()).newIcon(info);
        // setCompoundDrawables draws with the drawable's own bounds, so they must be set first.
        icon.setBounds(0, 0, mIconSize, mIconSize);
        setCompoundDrawables(null, icon, null, null);
    }

    public void setTextVisibility(boolean visible) {
        // Transparent text hides the label but keeps its space.
        setTextColor(visible ? mTextColor : Color.TRANSPARENT);
    }
}
