/*
 * Pairs a package name with a long time value, both fixed in the constructor and read back through
 * the getters; toString joins the two with one space.
 */
package com.android.launcher3.model.suggestion;

/**
 * A package with its weighted foreground time in milliseconds.
 */
public class UsageTime implements SuggestionApp {

    private final String mPackageName;
    private final long mTime;

    public UsageTime(String packageName, long time) {
        mPackageName = packageName;
        mTime = time;
    }

    @Override
    public String getPackageName() {
        return mPackageName;
    }

    public long getTime() {
        return mTime;
    }

    @Override
    public String toString() {
        return mPackageName + " " + mTime;
    }
}
