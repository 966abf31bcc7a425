/*
 * Stores the current and theme icon pack package names in device preferences and wires up the
 * settings list. An empty name means no pack. The current pack defaults to the theme pack, which
 * defaults to empty. Every change path writes the preferences and then calls
 * IconPackUtils.applyListIconPack.
 */
package com.android.launcher3.iconpack;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;

import com.android.launcher3.R;
import com.android.launcher3.Utilities;
import com.android.launcher3.util.Log;

public class IconPackHandle {

    private static final String TAG = IconPackHandle.class.getSimpleName();

    public static final String PREF_PACKAGE_ICON_PACK_CURRENT = "pref_package_pack";
    public static final String PREF_PACKAGE_ICON_PACK_THEME = "pref_package_pack_theme";

    public static final String DEFAULT_PACKAGE_ICON_PACK = "";
    public static final String KEY_RESET_ICON_PACK = "Default";

    public static String getCurrentIconPack(Context context) {
        SharedPreferences prefs = Utilities.getDevicePrefs(context);
        // An unset current pack falls back to whatever the theme pack is at read time.
        return prefs.getString(PREF_PACKAGE_ICON_PACK_CURRENT, getThemeIconPack(context));
    }

    public static void setCurrentIconPack(Context context, String iconPack) {
        SharedPreferences prefs = Utilities.getDevicePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_PACKAGE_ICON_PACK_CURRENT, iconPack);
        // apply() writes to disk in the background, but the in-memory value is visible to readers
        // at once.
        editor.apply();
    }

    public static String getThemeIconPack(Context context) {
        SharedPreferences prefs = Utilities.getDevicePrefs(context);
        return prefs.getString(PREF_PACKAGE_ICON_PACK_THEME, DEFAULT_PACKAGE_ICON_PACK);
    }

    public static void setThemeIconPack(Context context, String iconPackTheme) {
        SharedPreferences prefs = Utilities.getDevicePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_PACKAGE_ICON_PACK_THEME, iconPackTheme);
        editor.apply();
    }

    public static void handlePreferenceUi(CustomListIconPackPreference iconPackPreference) {
        Context context = iconPackPreference.getContext();
        iconPackPreference.setListIconPack();
        // The list is rebuilt first, so the stored value can match one of the fresh entry values.
        iconPackPreference.setValue(getCurrentIconPack(context));
        iconPackPreference.setOnPreferenceChangeListener(new PreferenceChangeHandler(context));
    }

    /**
     * A null or empty package name does nothing. With hasReset set, any non-empty name is replaced
     * by the empty default, so both preferences are cleared.
     */
    public static void setupIconPackForTheme(Context context, String packageName, boolean hasReset) {
        if (context == null) return;
        Log.d(TAG, "setupIconPackForTheme - packageName: " + packageName);
        if (packageName != null && !packageName.isEmpty()) {
            if (hasReset) {
                packageName = DEFAULT_PACKAGE_ICON_PACK;
            }
            IconPackHandle.setThemeIconPack(context, packageName);
            IconPackHandle.setCurrentIconPack(context, packageName);
            IconPackUtils.applyListIconPack(context);
        }
    }

    private static class PreferenceChangeHandler implements Preference.OnPreferenceChangeListener {

        private final Context mContext;

        private PreferenceChangeHandler(Context context) {
            mContext = context;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            String iconPack = (String) o;
            String currentIconPack = IconPackHandle.getCurrentIconPack(mContext);
            // Choosing the pack that is already current does nothing and shows no dialog.
            if (!currentIconPack.equals(iconPack)) {
                IconPackHandle.setCurrentIconPack(mContext, iconPack);
                ((ListPreference) preference).setValue(iconPack);

                // The progress dialog is indeterminate and cannot be cancelled by the user. It is
                // dismissed after a fixed one-second delay by a Handler on the calling thread's
                // looper.
                ProgressDialog progressDialog = ProgressDialog.show(mContext, null, mContext.getString(R.string.apply_icon_pack), true, false);
                IconPackUtils.applyListIconPack(mContext);
                new Handler().postDelayed(progressDialog::cancel, 1000);
            }
            // Returning false stops the preference framework from saving the value itself; the
            // preference and the list value are updated explicitly above.
            return false;
        }
    }

}
