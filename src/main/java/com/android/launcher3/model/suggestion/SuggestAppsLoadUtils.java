/*
 * Ranks apps by how long they were in the foreground around the current time of day over the past
 * week, and turns that ranking into a fixed number of AppInfo suggestions. For each day, the usage
 * events of a six-hour window around the current time are grouped by package, paired into
 * foreground durations and summed. Each day's totals are scaled and added into one map, with
 * recent days counting more. getSuggestionApps matches the sorted packages to installed apps and
 * fills the remaining slots from a built-in default list. The only state is the lazily created
 * singleton.
 */
package com.android.launcher3.model.suggestion;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.android.launcher3.AppInfo;
import com.android.launcher3.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SuggestAppsLoadUtils {

    private static final String TAG = SuggestAppsLoadUtils.class.getSimpleName();

    private static SuggestAppsLoadUtils INSTANCE;

    /**
     * Fallback packages, in fill order, for slots the usage ranking leaves empty.
     */
    private static final String[] DEFAULT_PACKAGE_NAMES = {
            "com.vinsmart.android.dialer",
            "com.vinsmart.messaging",
            "com.vinsmart.contacts",
            "com.vsmart.android.vsmartwarranty",
            "com.android.settings",
    };

    /**
     * Milliseconds: a day is 86,400,000 and each offset 10,800,000, so every window spans six
     * hours centered on the current time of day.
     */
    private static final long DAY_OFFSET_TIME = 1000 * 60 * 60 * 24;
    private static final long BACKWARD_OFFSET_TIME = 1000 * 60 * 60 * 3;
    private static final long FORWARD_OFFSET_TIME = 1000 * 60 * 60 * 3;
    private static final float DEFAULT_WEIGHT = 1.0f;
    private static final float WEIGHT = 1.5f;

    /**
     * Day indices below WEIGHT_DAY (today and the two days before) get WEIGHT, the rest
     * DEFAULT_WEIGHT; NUMS_DAY is the last index, so eight windows are read.
     */
    private static final int WEIGHT_DAY = 3;
    private static final int NUMS_DAY = 7;

    private SuggestAppsLoadUtils() {}

    /**
     * synchronized so concurrent first calls create only one instance.
     */
    public static synchronized SuggestAppsLoadUtils getInstance() {
        if (INSTANCE == null) INSTANCE = new SuggestAppsLoadUtils();
        return INSTANCE;
    }

    public List<SuggestionApp> loadUsedApps(Context context) {
        Log.d(TAG, "loadUsedApps");
        return loadUsedAppsUsingEvent(context);
    }

    /**
     * The usage time of 1 only fills the SuggestionApp type; order comes from the array.
     */
    private List<SuggestionApp> loadDefaultApps() {
        Log.d(TAG, "loadDefaultApps");
        List<SuggestionApp> suggestionApps = new ArrayList<>();
        for (String packageName : DEFAULT_PACKAGE_NAMES) {
            suggestionApps.add(new UsageTime(packageName, 1));
        }
        return suggestionApps;
    }

    /**
     * Takes, in ranking order, the first AppInfo whose package matches each used app, stopping at
     * nums; ranked packages with no installed app are skipped. Example: nums 4 with two matching
     * ranked packages leaves two slots for the first two installed defaults not already taken.
     */
    public List<AppInfo> getSuggestionApps(List<AppInfo> appInfos, List<SuggestionApp> usedApps, int nums) {
        List<AppInfo> suggests = new ArrayList<>();
        Set<String> packageNameAdded = new HashSet<>();
        int numAppAdded = 0;
        for (SuggestionApp suggestionApp : usedApps) {
            for (AppInfo appInfo : appInfos) {
                if (suggestionApp.getPackageName() == null) continue;
                if (suggestionApp.getPackageName().equals(appInfo.componentName.getPackageName())) {
                    suggests.add(appInfo);
                    packageNameAdded.add(appInfo.componentName.getPackageName());
                    numAppAdded++;
                    break;
                }
            }
            if (numAppAdded == nums) break;
        }
        if (numAppAdded >= nums) return suggests;
        // fill the remaining slots with default apps
        for (SuggestionApp suggestionApp : loadDefaultApps()) {
            // Skipping packages already taken from the ranking keeps an app from appearing twice.
            if (packageNameAdded.contains(suggestionApp.getPackageName())) {
                continue;
            }
            for (AppInfo appInfo : appInfos) {
                if (suggestionApp.getPackageName() == null) continue;
                if (suggestionApp.getPackageName()
                        .equals(appInfo.componentName.getPackageName())) {
                    suggests.add(appInfo);
                    if (++numAppAdded == nums) return suggests;
                    break;
                }
            }
        }
        return suggests;
    }

    /**
     * Returns an empty list when usage access is not granted; an empty ranking makes
     * getSuggestionApps fall back entirely to default apps.
     */
    private List<SuggestionApp> loadUsedAppsUsingEvent(final Context context) {
        List<SuggestionApp> suggestionApps = new ArrayList<>();
        final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName());
        boolean granted;
        // MODE_DEFAULT defers to the PACKAGE_USAGE_STATS permission; any other mode grants access
        // only when it is MODE_ALLOWED.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            granted = (context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS)
                    == PackageManager.PERMISSION_GRANTED);
        } else {
            granted = (mode == AppOpsManager.MODE_ALLOWED);
        }

        if (granted) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long timeNow = System.currentTimeMillis();
            long currentTimeBegin = timeNow - BACKWARD_OFFSET_TIME;
            long currentTimeEnd = timeNow + FORWARD_OFFSET_TIME;

            Map<String, Long> basicEventTimeMap = new HashMap<>();

            // same time window on each past day; the most recent days weigh more
            for (int day = 0; day <= NUMS_DAY; day++) {
                // Example: ten minutes in today's window plus ten minutes in the window five days
                // back totals 600000 × 1.5 + 600000 × 1.0 = 1,500,000 ms.
                long timeBegin = currentTimeBegin - day * DAY_OFFSET_TIME;
                long timeEnd = currentTimeEnd - day * DAY_OFFSET_TIME;
                float weight = DEFAULT_WEIGHT;
                if (day < WEIGHT_DAY) weight = WEIGHT;
                Map<String, Long> eventTimeMap = loadEventsPeriod(usageStatsManager, timeBegin, timeEnd);
                basicEventTimeMap = mergeUsageTime(basicEventTimeMap, eventTimeMap, weight);
            }

            for(String packageName : basicEventTimeMap.keySet()) {
                suggestionApps.add(new UsageTime(packageName, basicEventTimeMap.get(packageName)));
            }

            // Sorted by weighted total, largest first.
            suggestionApps.sort(new UsageTimeComparator());
        }
        return suggestionApps;
    }

    /**
     * Keeps only foreground and background events, grouped per package in the order the query
     * returns them, then totals each group.
     */
    private Map<String, Long> loadEventsPeriod(UsageStatsManager usageStatsManager, long beginTime, long endTime) {
        UsageEvents usageEvents = usageStatsManager.queryEvents(beginTime, endTime);
        Map<String, List<UsageEvents.Event>> eventMap = new HashMap<>();

        while (usageEvents.hasNextEvent()) {
            // A new Event each time, because getNextEvent fills the object passed in and the lists
            // keep a reference to each one.
            UsageEvents.Event event = new UsageEvents.Event();
            usageEvents.getNextEvent(event);
            if (event.getEventType() != UsageEvents.Event.MOVE_TO_FOREGROUND
                    && event.getEventType() != UsageEvents.Event.MOVE_TO_BACKGROUND) {
                continue;
            }

            if (eventMap.containsKey(event.getPackageName())) {
                eventMap.get(event.getPackageName()).add(event);
            } else {
                List<UsageEvents.Event> events = new ArrayList<>();
                events.add(event);
                eventMap.put(event.getPackageName(), events);
            }
        }

        Map<String, Long> eventTimeMap = new HashMap<>();
        for (String packageName : eventMap.keySet()) {
            long clockTime = getTotalUsageTimeFromEvents(eventMap.get(packageName), beginTime, endTime);
            eventTimeMap.put(packageName, clockTime);
        }
        return eventTimeMap;
    }

    /**
     * Pairs each background event with the latest foreground timestamp; a background event before
     * any foreground one counts from beginTime, as the app was already open then. Example:
     * beginTime 1000, background 1500, foreground 2000, background 2600 gives 500 + 600 = 1100. A
     * trailing foreground event adds nothing, and endTime is not used.
     */
    private long getTotalUsageTimeFromEvents(List<UsageEvents.Event> events, long beginTime, long endTime) {
        if (events == null) return 0;
        long timeStampIn = 0;
        long timeStampOut = 0;
        long totalTime = 0;
        for (UsageEvents.Event event : events) {
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                timeStampIn = event.getTimeStamp();
                continue;
            }

            if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                timeStampOut = event.getTimeStamp();

                if (timeStampIn != 0) {
                    totalTime += timeStampOut - timeStampIn;
                } else {
                    totalTime += timeStampOut - beginTime;
                }
            }
        }
        return totalTime;
    }

    /**
     * Adds each scaled duration into basicUsageTime in place and returns that same map; the
     * product is truncated, so 1001 ms at weight 1.5 adds 1501.
     */
    private Map<String, Long> mergeUsageTime(Map<String, Long> basicUsageTime, Map<String, Long> usageTime, float weight) {
        for (String key : usageTime.keySet()) {
            if (basicUsageTime.containsKey(key))
                basicUsageTime.put(key, (long) (usageTime.get(key) * weight) + basicUsageTime.get(key));
            else
                basicUsageTime.put(key, (long) (usageTime.get(key) * weight));
        }
        return basicUsageTime;
    }

    /**
     * Debug helpers that only write to the log.
     */
    private void dumpSuggestionApps(List<SuggestionApp> suggestionApps) {
        Log.d(TAG, "dumpSuggestionApps-----------------");
        for (SuggestionApp suggestionApp : suggestionApps) {
            Log.d(TAG, "app: " + suggestionApp.toString());
        }
    }

    /**
     * Logs the window bounds as local date and time, then each package's total.
     */
    private void dumpEventTimeMap(Map<String, Long> eventTimeMap, long beginTime, long endTime) {
        Log.d(TAG, "dumpEventTimeMap-----------------");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(beginTime);
        Log.d(TAG, "Begin Time: " + calendar.getTime().toString());
        calendar.setTimeInMillis(endTime);
        Log.d(TAG, "End Time: " + calendar.getTime().toString());
        for (String packageName : eventTimeMap.keySet()) {
            String time = String.valueOf(eventTimeMap.get(packageName));
            Log.d(TAG, "eventTime: " + packageName + " " + time);
        }
    }

    /**
     * Both arguments must be UsageTime or the casts throw; the larger usage time sorts first.
     */
    public static class UsageTimeComparator implements Comparator<SuggestionApp> {

        @Override
        public final int compare(SuggestionApp a, SuggestionApp b) {
            UsageTime aa = (UsageTime) a;
            UsageTime bb = (UsageTime) b;

            return (int) (bb.getTime() - aa.getTime());
        }
    }
}
