// Stand-in for the phone that the launcher runs on: its installed launchable apps (LauncherApps
// and the PackageManager, through Robolectric's shadows), its usage history, and the icon-pack
// app built from stubs/iconpack.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Process;

import com.google.common.collect.Multimap;

import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

public class StandInPhone {

    public static final String ICON_PACK = "com.standin.iconpack";
    public static final String ICON_PACK_APK = "target/stub-iconpack.apk";
    public static final String ICON_PACK_ACTION = "com.novalauncher.THEME";

    /** Package, activity and label of each launchable app. */
    public static final String[][] APPS = {
            {"com.vinsmart.android.dialer", "com.vinsmart.android.dialer.Dialer", "Phone"},
            {"com.vinsmart.messaging", "com.vinsmart.messaging.Messages", "Messages"},
            {"com.vinsmart.contacts", "com.vinsmart.contacts.Contacts", "Contacts"},
            {"com.android.settings", "com.android.settings.Settings", "Settings"},
            {"com.vinsmart.camera", "com.bq.camera3.common.MainActivity", "Camera"},
            {"com.vinsmart.calendar", "com.vinsmart.calendar.Calendar", "Calendar"},
            {"com.google.android.deskclock", "com.android.deskclock.DeskClock", "Clock"},
            {"com.standin.browser", "com.standin.browser.Browser", "Browser"},
            {"com.standin.gallery", "com.standin.gallery.Gallery", "Gallery"},
            {"com.standin.music", "com.standin.music.Music", "Music"},
            {"com.standin.notes", "com.standin.notes.Notes", "Notes"},
            {"com.standin.weather", "com.standin.weather.Weather", "Weather"},
            {"com.standin.maps", "com.standin.maps.Maps", "Maps"},
            {"com.standin.mail", "com.standin.mail.Mail", "Mail"},
            {"com.standin.files", "com.standin.files.Files", "Files"},
            {"com.standin.radio", "com.standin.radio.Radio", "Radio"},
            {"com.standin.recorder", "com.standin.recorder.Recorder", "Recorder"},
            {"com.standin.calculator", "com.standin.calculator.Calculator", "Calculator"},
            {"com.standin.store", "com.standin.store.Store", "Store"},
            {"com.standin.video", "com.standin.video.Video", "Video"},
            {"com.standin.games", "com.standin.games.Games", "Games"},
            {ICON_PACK, ICON_PACK + ".IconPackActivity", "Stand-in icons"},
    };

    public static void installApps(Context context) {
        for (String[] app : APPS) {
            installApp(context, app[0], app[1], app[2]);
        }
    }

    public static void installApp(Context context, String packageName, String className, String label) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        ComponentName cn = new ComponentName(packageName, className);
        ActivityInfo ai = pm.addActivityIfNotPresent(cn);
        ai.nonLocalizedLabel = label;
        ai.applicationInfo.nonLocalizedLabel = label;
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(cn, main);
        if (ICON_PACK.equals(packageName)) {
            installIconPackResources(context, ai);
        }
        LauncherActivityInfo info = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, context),
                ClassParameter.from(LauncherActivityInfoInternal.class, new LauncherActivityInfoInternal(
                        ai, new IncrementalStatesInfo(false, 1f, 0L), Process.myUserHandle())));
        shadowOf(context.getSystemService(LauncherApps.class)).addActivity(Process.myUserHandle(), info);
    }

    /**
     * The icon-pack app answers one of the icon-pack actions and reads its resources from the apk
     * that the build makes of stubs/iconpack.
     */
    private static void installIconPackResources(Context context, ActivityInfo ai) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.addIntentFilterForActivity(new ComponentName(ai.packageName, ai.name), new IntentFilter(ICON_PACK_ACTION));
        String apk = new File(ICON_PACK_APK).getAbsolutePath();
        ai.applicationInfo.sourceDir = ai.applicationInfo.publicSourceDir = apk;
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk);
        Resources base = context.getResources();
        ShadowPackageManager.resources.put(ai.packageName,
                new Resources(assets, base.getDisplayMetrics(), base.getConfiguration()));
    }

    /**
     * Removes an app as if the user uninstalled it; no broadcast is sent.
     */
    public static void uninstallApp(Context context, String packageName) {
        shadowOf(context.getPackageManager()).deletePackage(packageName);
        Multimap<?, LauncherActivityInfo> activities =
                ReflectionHelpers.getStaticField(ShadowLauncherApps.class, "activityList");
        // Only the shadow's activity list is edited, so, unlike a real uninstall, LauncherApps
        // callbacks registered by the launcher are not told of the removal either.
        activities.values().removeIf(i -> i.getComponentName().getPackageName().equals(packageName));
    }

    /**
     * The app was in the foreground from one time to the other.
     */
    public static void addUsage(Context context, String packageName, long foreground, long background) {
        ShadowUsageStatsManager usage = shadowOf(context.getSystemService(UsageStatsManager.class));
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(packageName)
                .setTimeStamp(foreground).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(packageName)
                .setTimeStamp(background).setEventType(UsageEvents.Event.MOVE_TO_BACKGROUND).build());
    }
}
