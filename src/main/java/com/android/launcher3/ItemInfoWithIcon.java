package com.android.launcher3;

import android.graphics.Bitmap;

/**
 * An item shown with an icon.
 */
public class ItemInfoWithIcon extends ItemInfo {

    public Bitmap iconBitmap;
}
