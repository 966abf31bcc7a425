package com.android.launcher3;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;

public final class Utilities {

    public static final boolean ATLEAST_OREO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public static final boolean ATLEAST_NOUGAT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    public static final String DEVICE_PREFS_KEY = "com.android.launcher3.device.prefs";

    public static boolean isRtl(Resources res) {
        return res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static SharedPreferences getDevicePrefs(Context context) {
        return context.getSharedPreferences(DEVICE_PREFS_KEY, Context.MODE_PRIVATE);
    }

    /**
     * The corner order of AlignItems: negative when cell 1 comes first. For the top corners a lower
     * row comes later, for the bottom corners a higher row. Within a row a larger x comes later for
     * the left corners and a smaller x for the right corners.
     */
    public static int cellCompareWithTypeAlign(int x1, int y1, int x2, int y2, int align) {
        boolean top = align == AlignItems.ALIGN_TOP_LEFT || align == AlignItems.ALIGN_TOP_RIGHT;
        boolean left = align == AlignItems.ALIGN_TOP_LEFT || align == AlignItems.ALIGN_BOTTOM_LEFT;
        if (y1 != y2) {
            return top ? Integer.compare(y1, y2) : Integer.compare(y2, y1);
        }
        return left ? Integer.compare(x1, x2) : Integer.compare(x2, x1);
    }
}
