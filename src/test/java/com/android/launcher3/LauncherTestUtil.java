package com.android.launcher3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.PopupWindow;

import com.android.launcher3.compat.LauncherAppsCompat;
import com.android.launcher3.compat.UserManagerCompat;
import com.android.launcher3.graphics.DrawableFactory;
import com.android.launcher3.grid.GridSizeController;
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

    public static ActivityController<Launcher> sController;

    public static Launcher startLauncher() {
        ReflectionHelpers.setStaticField(LauncherAppState.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(DrawableFactory.class, "sInstance", null);
        ReflectionHelpers.setStaticField(LauncherAppsCompat.class, "sInstance", null);
        ReflectionHelpers.setStaticField(UserManagerCompat.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DeepShortcutManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(GridSizeController.class, "INSTANCE", null);
        LauncherState.SPRING_LOADED.setChildState(LauncherState.CHILD_STATE_NONE);
        StandInPhone.installApps(RuntimeEnvironment.getApplication());
        sController = Robolectric.buildActivity(Launcher.class).setup();
        settle();
        return sController.get();
    }

    /**
     * Long-presses the workspace and picks one of the launcher's options; returns the latest popup.
     */
    public static PopupWindow openOption(Launcher launcher, int which) {
        launcher.getWorkspace().performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Runs the model's worker and the main thread until both are idle, animations included.
     */
    public static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(LauncherModel.getWorkerLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
    }
}
