/*
 * Reads the saved grid type once, at construction, from the device preferences and sets the
 * column, row and hotseat counts from it; a later change to the preference needs a new instance.
 */
package com.android.launcher3;

import android.content.Context;

/**
 * The grid of the home screen. The saved type "3".."6" picks 4x4, 4x5, 5x5 or 5x6; "1" (or none)
 * is this profile's own grid.
 */
public class InvariantDeviceProfile {

    public static final String KEY_GRID_SIZE = "pref_gird_size";
    public static final String GRID_SIZE_DEFAULT = "1";

    private static final int DEFAULT_COLUMNS = 4;
    private static final int DEFAULT_ROWS = 5;

    public int numColumns = DEFAULT_COLUMNS;
    public int numRows = DEFAULT_ROWS;
    public int numHotseatIcons;
    public String mGridViewSize;

    public InvariantDeviceProfile(Context context) {
        mGridViewSize = Utilities.getDevicePrefs(context).getString(KEY_GRID_SIZE, GRID_SIZE_DEFAULT);
        // Any value without a case keeps the field defaults of 4 columns by 5 rows.
        switch (mGridViewSize) {
            case "3":
                numColumns = 4;
                numRows = 4;
                break;
            case "4":
                numColumns = 4;
                numRows = 5;
                break;
            case "5":
                numColumns = 5;
                numRows = 5;
                break;
            case "6":
                numColumns = 5;
                numRows = 6;
                break;
        }
        // One hotseat slot per column, so grid type "5" gives five.
        numHotseatIcons = numColumns;
    }
}
