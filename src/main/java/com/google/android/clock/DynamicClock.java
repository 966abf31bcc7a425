package com.google.android.clock;

import android.content.ComponentName;

/**
 * The clock apps whose icons show the time themselves.
 */
public class DynamicClock {

    public static final ComponentName DESK_CLOCK_VIN = new ComponentName("com.vinsmart.deskclock",
            "com.android.deskclock.DeskClock");
    public static final ComponentName DESK_CLOCK_GOOGLE = new ComponentName("com.google.android.deskclock",
            "com.android.deskclock.DeskClock");
}
