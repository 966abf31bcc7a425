/*
 * Holds two per-widget flags. Whether the edit button is shown is saved in default shared
 * preferences under a key built from the widget id, and defaults to false. The editing state lives
 * only in a static in-memory list of widget ids, so it is lost when the process ends and reads
 * false for any id not added.
 */
package com.android.launcher3.widget.easycontact;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class PreferenceUtils {
    private static final String PREF_SHOW_EDIT_BUTTON = "show_edit";
    private static final ArrayList<Integer> sListToggleEditButtons = new ArrayList<>();

    public static void setShowEditButton(Context context, int appWidgetId, boolean visible) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(getShowEditKey(appWidgetId), visible).apply();
    }

    public static boolean isShowEditButton(Context context, int appWidgetId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getShowEditKey(appWidgetId), false);
    }

    private static String getShowEditKey(int appWidgetId) {
        // E.g. widget id 12 gives the key "show_edit12".
        return PREF_SHOW_EDIT_BUTTON + appWidgetId;
    }

    public static void setToggleEdit(int appWidgetId, boolean toggle) {
        if (toggle) {
            // The contains check keeps each widget id in the list at most once.
            if (!sListToggleEditButtons.contains(appWidgetId)) {
                sListToggleEditButtons.add(appWidgetId);
            }
        } else {
            if (sListToggleEditButtons.contains(appWidgetId)) {
                // The Integer cast makes this remove by value; remove(int) would drop the element
                // at that index instead.
                sListToggleEditButtons.remove((Integer) appWidgetId);
            }
        }
    }

    public static boolean isToggleEdit(int appWidgetId) {
        return sListToggleEditButtons.contains(appWidgetId);
    }
}
