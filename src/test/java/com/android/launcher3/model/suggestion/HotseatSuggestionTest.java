/*
 * Checks the hotseat built when the launcher starts. Usage recorded for two packages before the
 * start fills the first slots, with the most-used app first, and installed defaults from
 * StandInPhone.APPS fill the rest. Each child is read as its label followed by its bound package,
 * so both the shown text and the app are checked.
 */
package com.android.launcher3.model.suggestion;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ViewGroup;

import com.android.launcher3.AppInfo;
import com.android.launcher3.BubbleTextView;
import com.android.launcher3.LauncherTestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StandInPhone;

@RunWith(RobolectricTestRunner.class)
public class HotseatSuggestionTest {

    private static final long MINUTE = 60_000L;

    @Test
    public void start_bindsTheMostUsedAppsThenTheDefaultsToTheHotseat() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        StandInPhone.addUsage(context, "com.standin.music", now - 90 * MINUTE, now - 80 * MINUTE);
        // Maps is used for 30 minutes and Music for 10, so Maps comes first.
        StandInPhone.addUsage(context, "com.standin.maps", now - 60 * MINUTE, now - 30 * MINUTE);

        ViewGroup hotseat = (ViewGroup) LauncherTestUtil.startLauncher().getHotseat();

        List<String> icons = new ArrayList<>();
        for (int i = 0; i < hotseat.getChildCount(); i++) {
            BubbleTextView view = (BubbleTextView) hotseat.getChildAt(i);
            icons.add(view.getText() + " " + ((AppInfo) view.getTag()).componentName.getPackageName());
        }
        // The 4x5 grid's hotseat holds 4: two used apps, then the first installed defaults.
        assertEquals(Arrays.asList("Maps com.standin.maps", "Music com.standin.music",
                "Phone " + StandInPhone.APPS[0][0], "Messages " + StandInPhone.APPS[1][0]), icons);
    }
}
