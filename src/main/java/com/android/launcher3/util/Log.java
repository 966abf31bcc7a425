package com.android.launcher3.util;

/**
 * The launcher's debug log, written to the platform log.
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
