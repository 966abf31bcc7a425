/*
 * Tests the suggestion utility. loadUsedApps turns usage events into per-package times within a
 * window around the current time of day, weighting recent days more. getSuggestionApps puts used,
 * installed apps first and fills up to a limit with installed defaults. Usage is recorded through
 * StandInPhone.addUsage or added as raw events to the UsageStatsManager shadow, and times are
 * compared as package=seconds strings.
 */
package com.android.launcher3.model.suggestion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.Process;

import com.android.launcher3.AppInfo;
import com.android.launcher3.IconCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StandInPhone;

@RunWith(RobolectricTestRunner.class)
public class SuggestAppsLoadUtilsTest {

    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final String PHONE = StandInPhone.APPS[0][0];
    private static final String MESSAGES = StandInPhone.APPS[1][0];
    private static final String CONTACTS = StandInPhone.APPS[2][0];
    private static final String SETTINGS = StandInPhone.APPS[3][0];
    private static final String MAPS = "com.standin.maps";
    private static final String MUSIC = "com.standin.music";
    private static final String NOTES = "com.standin.notes";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SuggestAppsLoadUtils utils = SuggestAppsLoadUtils.getInstance();
    private final long now = System.currentTimeMillis();

    @Test
    public void loadUsedApps_addsTheSameWindowOverTheDaysWithRecentDaysWeighingMore() {
        StandInPhone.addUsage(context, MAPS, now - 20 * MINUTE, now - 10 * MINUTE);
        // Music ran four days ago, two hours before the current time of day, which is inside that
        // day's window.
        StandInPhone.addUsage(context, MUSIC, now - 4 * DAY - 2 * HOUR, now - 4 * DAY - 2 * HOUR + 12 * MINUTE);
        StandInPhone.addUsage(context, NOTES, now - 12 * HOUR, now - 10 * HOUR);

        // Today weighs 1.5, four days ago 1.0; half a day ago is in no window.
        assertEquals(Arrays.asList(MAPS + "=900s", MUSIC + "=720s"), usedApps());
    }

    @Test
    public void loadUsedApps_countsALoneBackgroundFromTheWindowStartAndAnUnclosedForegroundAsNothing() {
        // Maps came to the foreground before the window start, so inside the window only its
        // background event is seen.
        StandInPhone.addUsage(context, MAPS, now - 4 * HOUR, now - 2 * HOUR);
        StandInPhone.addUsage(context, MUSIC, now - 50 * MINUTE, now - 40 * MINUTE);
        // This foreground event has no later background event.
        shadowOf(context.getSystemService(UsageStatsManager.class)).addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(MUSIC).setTimeStamp(now - 30 * MINUTE)
                        .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());

        // The window starts 3 hours ago: one hour for Maps, ten minutes for Music, both x1.5.
        assertEquals(Arrays.asList(MAPS + "=5400s", MUSIC + "=900s"), usedApps());
    }

    @Test
    public void getSuggestionApps_fillsWithTheInstalledDefaultsNoneTwice() {
        // The used list holds a package that is not installed, and Messages, which is also a
        // default.
        List<SuggestionApp> used = Arrays.asList(new UsageTime(MESSAGES, 3), new UsageTime(MAPS, 2),
                new UsageTime("com.not.installed", 1));

        // Messages and Maps keep their order and the uninstalled package is dropped. Defaults
        // follow in their order without repeating Messages, and the list stops at five, short of
        // the limit of six.
        assertEquals(Arrays.asList(MESSAGES, MAPS, PHONE, CONTACTS, SETTINGS),
                packages(utils.getSuggestionApps(installedApps(), used, 6)));
    }

    @Test
    public void withoutUsageAccess_onlyTheDefaultsAreSuggested() {
        // Setting the usage-stats op to ignored for this app withholds usage access, so the
        // recorded Maps usage must not count.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_IGNORED);
        StandInPhone.addUsage(context, MAPS, now - 20 * MINUTE, now - 10 * MINUTE);

        // Only defaults appear, in StandInPhone.APPS order, up to the limit of four.
        assertEquals(Arrays.asList(PHONE, MESSAGES, CONTACTS, SETTINGS),
                packages(utils.getSuggestionApps(installedApps(), utils.loadUsedApps(context), 4)));
    }

    /**
     * Times in whole seconds: the utility reads the clock a few ms after the test did.
     */
    private List<String> usedApps() {
        List<String> used = new ArrayList<>();
        for (SuggestionApp app : utils.loadUsedApps(context)) {
            // Rounding absorbs those few milliseconds; for example, 899.997 s reads as 900 s.
            used.add(app.getPackageName() + "=" + Math.round(((UsageTime) app).getTime() / 1000.0) + "s");
        }
        return used;
    }

    private List<AppInfo> installedApps() {
        StandInPhone.installApps(context);
        // Each launcher activity for the current user becomes one AppInfo, in the order
        // LauncherApps returns them, using one fresh IconCache.
        IconCache icons = new IconCache(context);
        List<AppInfo> apps = new ArrayList<>();
        for (LauncherActivityInfo info : context.getSystemService(LauncherApps.class)
                .getActivityList(null, Process.myUserHandle())) {
            apps.add(new AppInfo(info, icons));
        }
        return apps;
    }

    private static List<String> packages(List<AppInfo> apps) {
        List<String> packages = new ArrayList<>();
        for (AppInfo app : apps) {
            packages.add(app.componentName.getPackageName());
        }
        return packages;
    }
}
