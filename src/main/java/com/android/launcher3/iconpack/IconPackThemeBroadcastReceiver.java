/*
 * Handles an external request to set the theme icon pack and reports the outcome with a reply
 * broadcast. Only the start action carrying a non-empty package extra succeeds. That case stores
 * the name as both the theme and the current pack and reapplies the icon list. A null intent,
 * another action or a missing name gets a failure reply.
 */
package com.android.launcher3.iconpack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.launcher3.util.Log;

public class IconPackThemeBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = IconPackThemeBroadcastReceiver.class.getSimpleName();

    public static final String ACTION_SET_THEME_ICON_PACK_START = "com.vinsmart.launcher.SET_THEME_ICON_PACK_START";
    public static final String ACTION_STATE_SET_THEME_ICON_PACK = "com.vinsmart.launcher.ACTION_STATE_SET_THEME_ICON_PACK";

    public static final String EXTRA_STATE = "state_set_theme_icon_pack";
    public static final String EXTRA_PACKAGE_NAME_ICON_PACK = "package_name_theme_icon_pack";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive - intent: " + intent);
        if (intent == null) {
            sendBroadCastStateIconPack(context, null, false);
            return;
        }
        String action = intent.getAction();
        if (!ACTION_SET_THEME_ICON_PACK_START.equals(action)) {
            sendBroadCastStateIconPack(context, null, false);
            return;
        }
        String iconPack = intent.getStringExtra(EXTRA_PACKAGE_NAME_ICON_PACK);
        if (iconPack == null || iconPack.isEmpty()) {
            sendBroadCastStateIconPack(context, iconPack, false);
            return;
        }
        // Success is reported before the preferences are written and the list is applied. The
        // reply therefore means the request was accepted, not that the new icons are in place.
        sendBroadCastStateIconPack(context, iconPack, true);
        IconPackHandle.setThemeIconPack(context, iconPack);
        IconPackHandle.setCurrentIconPack(context, iconPack);
        IconPackUtils.applyListIconPack(context);
    }

    /**
     * The reply carries the pack name, which is null for a null intent or a wrong action, together
     * with the success flag.
     */
    public static void sendBroadCastStateIconPack(Context context, String iconPack, boolean stateSuccess) {
        Intent intent = new Intent(ACTION_STATE_SET_THEME_ICON_PACK);
        intent.putExtra(EXTRA_PACKAGE_NAME_ICON_PACK, iconPack);
        intent.putExtra(EXTRA_STATE, stateSuccess);
        context.sendBroadcast(intent);
    }

}
