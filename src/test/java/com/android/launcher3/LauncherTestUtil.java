/*
 * Shared helpers of the launcher tests. startLauncher clears process-wide singletons, installs the
 * StandInPhone apps and builds the activity, and saveItems seeds the favorites table before that
 * start. openOption reaches a popup through the long-press menu, and settle drains the worker and
 * main loopers.
 */
package com.android.launcher3;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;

import com.android.launcher3.compat.LauncherAppsCompat;
import com.android.launcher3.compat.UserManagerCompat;
import com.android.launcher3.LauncherSettings.Favorites;
import com.android.launcher3.graphics.DrawableFactory;
import com.android.launcher3.grid.GridSizeController;
import com.android.launcher3.model.LauncherDbHelper;
import com.android.launcher3.shortcuts.DeepShortcutManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubs.StandInPhone;

/**
 * Starts the launcher on the stand-in phone with the process-wide state of earlier tests cleared.
 */
public class LauncherTestUtil {

    /**
     * Controller of the latest launcher started, kept so tests can send it intents and
     * configuration changes.
     */
    public static ActivityController<Launcher> sController;

    public static Launcher startLauncher() {
        // Each static field is cleared so the next getInstance builds a new instance instead of
        // one left by an earlier test.
        ReflectionHelpers.setStaticField(LauncherAppState.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(DrawableFactory.class, "sInstance", null);
        ReflectionHelpers.setStaticField(LauncherAppsCompat.class, "sInstance", null);
        ReflectionHelpers.setStaticField(UserManagerCompat.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DeepShortcutManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(GridSizeController.class, "INSTANCE", null);
        // The child state is kept on a static state object, so it would otherwise carry over from
        // an earlier test.
        LauncherState.SPRING_LOADED.setChildState(LauncherState.CHILD_STATE_NONE);
        StandInPhone.installApps(RuntimeEnvironment.getApplication());
        sController = Robolectric.buildActivity(Launcher.class).setup();
        settle();
        return sController.get();
    }

    /**
     * Saves a home screen before the start: the stand-in app i at {screen, cellX, cellY} of cells[i].
     */
    public static void saveItems(int[][] cells) {
        LauncherDbHelper helper = new LauncherDbHelper(RuntimeEnvironment.getApplication());
        for (int i = 0; i < cells.length; i++) {
            ContentValues v = new ContentValues();
            // Ids start at 1, and each cells[i] needs a StandInPhone.APPS entry at the same index.
            v.put(Favorites._ID, i + 1);
            v.put(Favorites.INTENT, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(StandInPhone.APPS[i][0], StandInPhone.APPS[i][1]).toUri(0));
            v.put(Favorites.CONTAINER, Favorites.CONTAINER_DESKTOP);
            v.put(Favorites.SCREEN, cells[i][0]);
            v.put(Favorites.CELLX, cells[i][1]);
            v.put(Favorites.CELLY, cells[i][2]);
            v.put(Favorites.SPANX, 1);
            v.put(Favorites.SPANY, 1);
            v.put(Favorites.PROFILE_ID, 0);
            helper.getWritableDatabase().insert(Favorites.TABLE_NAME, null, v);
        }
        helper.close();
    }

    /**
     * Long-presses the workspace and picks one of the launcher's options; returns the latest popup.
     */
    public static PopupWindow openOption(Launcher launcher, int which) {
        launcher.getWorkspace().performLongClick();
        // which is the menu item index: in these tests 0 opens the align popup and 1 the
        // scroll-animation popup.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Runs the model's worker and the main thread until both are idle, animations included.
     */
    public static void settle() {
        // Four rounds, because work on one looper may post more to the other; each main round
        // advances the clock by 600 ms so running animations can end.
        for (int i = 0; i < 4; i++) {
            shadowOf(LauncherModel.getWorkerLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
    }
}
