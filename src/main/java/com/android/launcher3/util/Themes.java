/*
 * Resolves theme colour attributes through a one-entry styled-attribute array, and colour
 * resources through Context.getColor.
 */
package com.android.launcher3.util;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Colours read from the current theme.
 */
public class Themes {

    public static int getAttrColor(Context context, int attr) {
        TypedArray ta = context.obtainStyledAttributes(new int[]{attr});
        // Index 0 is the array's only entry; an attribute the theme lacks yields the default 0.
        int color = ta.getColor(0, 0);
        // recycle hands the TypedArray back to the framework, so it must come after the read.
        ta.recycle();
        return color;
    }

    public static int getColorAccent(Context context) {
        return getAttrColor(context, android.R.attr.colorAccent);
    }

    public static int getColorResource(Context context, int colorRes) {
        return context.getColor(colorRes);
    }
}
