/*
 * A list preference whose choices are rebuilt from the installed icon pack providers each time its
 * dialog opens. The first entry is the system default label, whose value is the theme pack name.
 * Each provider's label follows, with its package name as the value.
 */
package com.android.launcher3.iconpack;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.android.launcher3.R;

import java.util.HashMap;
import java.util.Map;

public class CustomListIconPackPreference extends ListPreference {

    public CustomListIconPackPreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomListIconPackPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomListIconPackPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListIconPackPreference(Context context) {
        super(context);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The entries are refreshed before the superclass builds the dialog from them, so packs
        // installed since the last opening appear.
        setListIconPack();
        super.onPrepareDialogBuilder(builder);
    }

    public void setListIconPack() {
        Context context = getContext();
        HashMap<String, CharSequence> iconPackProviders = IconPackUtils.getIconPackProviders(context);
        // One extra slot is reserved at index 0 for the system default entry.
        CharSequence[] entries = new CharSequence[iconPackProviders.size() + 1];
        entries[0] = context.getResources().getString(R.string.icon_shape_system_default);
        CharSequence[] entryValues = new CharSequence[entries.length];
        entryValues[0] = IconPackHandle.getThemeIconPack(context);
        int i = 1;
        // The order follows HashMap iteration, so the providers are not sorted and their order may
        // change between openings.
        for (Map.Entry<String, CharSequence> nextIconPack : iconPackProviders.entrySet()) {
            entries[i] = nextIconPack.getValue();    // <value>: label icon pack
            entryValues[i] = nextIconPack.getKey(); // <key>:  package name of icon pack
            i++;
        }
        setEntries(entries);
        setEntryValues(entryValues);
    }

}
