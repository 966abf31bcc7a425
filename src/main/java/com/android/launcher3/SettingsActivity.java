/*
 * Shows the launcher's preference screen in a fragment and hands its icon-pack entry to
 * IconPackHandle to set up.
 */
package com.android.launcher3;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.android.launcher3.iconpack.CustomListIconPackPreference;
import com.android.launcher3.iconpack.IconPackHandle;

/**
 * The launcher's settings: the icon pack.
 */
public class SettingsActivity extends Activity {

    public static final String KEY_ICON_PACK = "pref_icon_pack";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself; replacing it again
        // would build a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new LauncherSettingsFragment()).commit();
        }
    }

    public static class LauncherSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.launcher_preferences);
            // Runs after inflation so findPreference can find the entry; the cast needs
            // pref_icon_pack to be a CustomListIconPackPreference.
            IconPackHandle.handlePreferenceUi((CustomListIconPackPreference) findPreference(KEY_ICON_PACK));
        }
    }
}
