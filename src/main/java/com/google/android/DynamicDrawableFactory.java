package com.google.android;

import android.content.Context;

import com.android.launcher3.graphics.DrawableFactory;

/**
 * The drawable factory that the icon-pack factory builds on.
 */
public class DynamicDrawableFactory extends DrawableFactory {

    public DynamicDrawableFactory(Context context) {
    }
}
