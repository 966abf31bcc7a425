package com.android.launcher3.graphics;

import android.content.Context;

import com.android.launcher3.FastBitmapDrawable;
import com.android.launcher3.ItemInfoWithIcon;
import com.android.launcher3.iconpack.CustomDrawableFactory;

/**
 * Makes the drawables of the launcher's icons. There is one, the icon-pack aware factory.
 */
public class DrawableFactory {

    private static DrawableFactory sInstance;

    public static synchronized DrawableFactory get(Context context) {
        if (sInstance == null) {
            sInstance = new CustomDrawableFactory(context.getApplicationContext());
        }
        return sInstance;
    }

    public FastBitmapDrawable newIcon(ItemInfoWithIcon info) {
        return new FastBitmapDrawable(info);
    }
}
