/*
 * Robolectric tests of icon packs, using the pack package named by StandInPhone.ICON_PACK. They
 * cover choosing it in settings, setting it by theme broadcast, parsing its appfilter into
 * component, calendar and clock maps, and the date- and time-driven calendar and clock icons. They
 * also cover the icons used without a pack, clearing on uninstall and the rules for a valid pack.
 * Icons are read from the workspace view's top compound drawable. Pack icons are compared by the
 * centre pixel of a 48x48 render of the pack drawable, and own icons by Bitmap.sameAs against a
 * bitmap captured earlier.
 */
package com.android.launcher3.iconpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;

import com.android.launcher3.BubbleTextView;
import com.android.launcher3.FastBitmapDrawable;
import com.android.launcher3.ItemInfo;
import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherTestUtil;
import com.android.launcher3.R;
import com.android.launcher3.SettingsActivity;
import com.android.launcher3.Workspace;
import com.android.launcher3.graphics.DrawableFactory;
import com.google.android.clock.DynamicClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.stream.Collectors;

import stubs.StandInPhone;

@RunWith(RobolectricTestRunner.class)
public class IconPackTest {

    private static final String PACK = StandInPhone.ICON_PACK;
    /**
     * BROWSER, MUSIC and CLOCK have appfilter component entries and CALENDAR a calendar entry;
     * NOTES has none, so its bitmap serves as the own-icon reference.
     */
    private static final ComponentName BROWSER = new ComponentName("com.standin.browser", "com.standin.browser.Browser");
    private static final ComponentName MUSIC = new ComponentName("com.standin.music", "com.standin.music.Music");
    private static final ComponentName NOTES = new ComponentName("com.standin.notes", "com.standin.notes.Notes");
    private static final ComponentName CALENDAR = new ComponentName("com.vinsmart.calendar", "com.vinsmart.calendar.Calendar");
    private static final ComponentName CLOCK = DynamicClock.DESK_CLOCK_GOOGLE;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void choosingAPackInSettings_showsItsIconsOnTheWorkspace_andSystemDefaultBringsOwnIconsBack() {
        Launcher launcher = LauncherTestUtil.startLauncher();
        Bitmap own = workspaceIcon(launcher, NOTES);
        // Long-clicking the workspace opens the options dialog, and item 3 starts settings; the
        // settings activity is built from the intent the launcher started.
        launcher.getWorkspace().performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        Preference pref = ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference(SettingsActivity.KEY_ICON_PACK);

        AlertDialog list = choose(pref, 1);
        // The list offers system default first and the pack's label second, so entry 1 picks the
        // pack.
        assertEquals(Arrays.asList(app.getString(R.string.icon_shape_system_default), "Stand-in icons"),
                Arrays.asList(shadowOf(list).getItems()));
        assertEquals(PACK, IconPackHandle.getCurrentIconPack(app));
        // A progress dialog is shown while icons are reloaded.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(centre(packDrawable("browser")), centre(workspaceIcon(launcher, BROWSER)));
        // Notes has no pack entry and keeps its own icon.
        assertTrue(own.sameAs(workspaceIcon(launcher, NOTES)));

        choose(pref, 0);
        // After system default, the browser's icon is again pixel-identical to the notes bitmap
        // captured before any pack was chosen.
        assertTrue(own.sameAs(workspaceIcon(launcher, BROWSER)));
    }

    @Test
    public void themeBroadcast_setsAndAppliesThePack_andRefusesAnEmptyPackage() {
        Launcher launcher = LauncherTestUtil.startLauncher();
        Bitmap own = workspaceIcon(launcher, BROWSER);
        // The receiver answers each request with an ACTION_STATE_SET_THEME_ICON_PACK broadcast
        // whose EXTRA_STATE reports success; a valid pack sets both the theme pack and the current
        // pack.
        app.sendBroadcast(new Intent(IconPackThemeBroadcastReceiver.ACTION_SET_THEME_ICON_PACK_START)
                .putExtra(IconPackThemeBroadcastReceiver.EXTRA_PACKAGE_NAME_ICON_PACK, PACK));
        LauncherTestUtil.settle();
        assertTrue(lastThemeAnswer());
        assertEquals(PACK, IconPackHandle.getThemeIconPack(app));
        assertEquals(PACK, IconPackHandle.getCurrentIconPack(app));
        assertEquals(centre(packDrawable("browser")), centre(workspaceIcon(launcher, BROWSER)));

        // An empty package name is refused: the answer is false and the current pack stays.
        app.sendBroadcast(new Intent(IconPackThemeBroadcastReceiver.ACTION_SET_THEME_ICON_PACK_START)
                .putExtra(IconPackThemeBroadcastReceiver.EXTRA_PACKAGE_NAME_ICON_PACK, ""));
        LauncherTestUtil.settle();
        assertFalse(lastThemeAnswer());
        assertEquals(PACK, IconPackHandle.getCurrentIconPack(app));

        // With its last argument true, this call clears the theme pack to an empty string and
        // brings the own icons back.
        IconPackHandle.setupIconPackForTheme(app, PACK, true);
        LauncherTestUtil.settle();
        assertEquals("", IconPackHandle.getThemeIconPack(app));
        assertTrue(own.sameAs(workspaceIcon(launcher, BROWSER)));
    }

    @Test
    public void appfilter_givesItemsCalendarAndClock_andSkipsMalformedComponents() {
        IconPackHandle.setCurrentIconPack(app, PACK);
        LauncherTestUtil.startLauncher();
        // DrawableFactory.get returns a CustomDrawableFactory here, whose maps are filled from the
        // pack's appfilter.
        CustomDrawableFactory factory = (CustomDrawableFactory) DrawableFactory.get(app);
        // ComponentInfo{com.standin.gallery} has no class and is left out.
        assertEquals(Map.of(BROWSER, "browser", MUSIC, "music", CLOCK, "clock"), factory.getIconPackComponents());
        // Calendar entries map to a name prefix to which the day of the month is appended, as
        // calendarIcon_showsTodaysDrawable_andFollowsADateChange shows.
        assertEquals(Map.of(CALENDAR, "calendar_"), factory.getIconPackCalendars());
        assertEquals(1, factory.getIconPackClocks().size());
        // Clock entries are keyed by drawable name; their layer indexes and default time are read
        // by reflection and compared in field order.
        Object clock = factory.getIconPackClocks().get("clock");
        List<Object> values = Arrays.asList("hourLayerIndex", "minuteLayerIndex", "secondLayerIndex",
                "defaultHour", "defaultMinute", "defaultSecond").stream()
                .map(f -> ReflectionHelpers.getField(clock, f)).collect(Collectors.toList());
        assertEquals(Arrays.asList(3, 2, 1, 3, 0, 0), values);
    }

    @Test
    public void calendarIcon_showsTodaysDrawable_andFollowsADateChange() {
        IconPackHandle.setCurrentIconPack(app, PACK);
        // The default zone is process-wide, so it is saved here and restored in finally, keeping
        // later tests in the real zone.
        TimeZone saved = TimeZone.getDefault();
        try {
            // 26 hours apart, so the two zones never share a date.
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
            // Pacific/Kiritimati is UTC+14 and Etc/GMT+12 is UTC-12, because Etc zone names invert
            // the sign; the launcher starts in the first zone.
            Launcher launcher = LauncherTestUtil.startLauncher();
            int first = centre(workspaceIcon(launcher, CALENDAR));
            // The expected name appends the day of the month in the default zone, for example
            // "calendar_5" on the fifth.
            assertEquals(centre(packDrawable("calendar_" + Calendar.getInstance().get(Calendar.DATE))), first);

            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            // The date-change broadcast makes the launcher redraw the calendar icon for the date
            // in the new zone.
            app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
            LauncherTestUtil.settle();
            int second = centre(workspaceIcon(launcher, CALENDAR));
            assertEquals(centre(packDrawable("calendar_" + Calendar.getInstance().get(Calendar.DATE))), second);
            // The two days' drawables must differ at their centre pixel.
            assertNotEquals(first, second);
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void clockIcon_turnsTheHandsToTheCurrentTime() {
        IconPackHandle.setCurrentIconPack(app, PACK);
        Launcher launcher = LauncherTestUtil.startLauncher();
        Bitmap clock = workspaceIcon(launcher, CLOCK);
        // HOUR runs from 0 to 11, and the hour hand turns half a degree a minute, so at 3:30 it
        // points at (180 + 30) / 2 = 105 degrees.
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.MINUTE);
        // The stand-in's hour hand (on top, drawn at 3 o'clock) and minute hand (drawn at 12).
        assertEquals(0xFF3949AB, pixelOnHand(clock, (now.get(Calendar.HOUR) * 60 + minute) / 2f, 0.2f));
        // The minute hand turns six degrees a minute, for example 90 degrees at quarter past; it
        // is probed further out, at 0.375 of the icon size.
        assertEquals(0xFF00897B, pixelOnHand(clock, minute * 6, 0.375f));
    }

    @Test
    public void clockIcon_movesOnWithTheTime_withoutARebind() {
        IconPackHandle.setCurrentIconPack(app, PACK);
        Launcher launcher = LauncherTestUtil.startLauncher();
        Bitmap clock = workspaceIcon(launcher, CLOCK);
        View view = workspaceView(launcher, CLOCK);
        // The view is drawn once, so the icon has been shown before the clock moves on.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        TimeZone saved = TimeZone.getDefault();
        try {
            // Shown, the icon follows the wall clock, moved on by 20 minutes, at its next tick.
            TimeZone.setDefault(new SimpleTimeZone(saved.getOffset(System.currentTimeMillis()) + 20 * 60000, "Later"));
            // One second of idle time covers the icon's next tick.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The same bitmap object is still shown, so the hands were redrawn in place rather
            // than by rebinding the item.
            assertSame(clock, workspaceIcon(launcher, CLOCK));
            assertEquals(0xFF00897B, pixelOnHand(clock, Calendar.getInstance().get(Calendar.MINUTE) * 6, 0.375f));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void withoutPack_roundIconCameraIconAndOwnCalendarAndClockIcons() {
        Launcher launcher = LauncherTestUtil.startLauncher();
        // Without a pack, the pack's own activity is drawn with the pack's "round" drawable, and
        // the camera component with the launcher's ic_camera_app.
        assertEquals(centre(packDrawable("round")),
                centre(workspaceIcon(launcher, new ComponentName(PACK, PACK + ".IconPackActivity"))));
        assertEquals(centre(app.getDrawable(R.drawable.ic_camera_app)),
                centre(workspaceIcon(launcher, CustomIconProvider.COMPONENT_CAMERA)));
        Bitmap own = workspaceIcon(launcher, NOTES);
        // Calendar and clock fall back to the plain own icon, identical to the notes one, with no
        // date or time drawn.
        assertTrue(own.sameAs(workspaceIcon(launcher, CALENDAR)));
        assertTrue(own.sameAs(workspaceIcon(launcher, CLOCK)));
    }

    @Test
    public void themePackUninstalled_clearsBothSettings_andOwnIconsComeBack() {
        IconPackHandle.setThemeIconPack(app, PACK);
        IconPackHandle.setCurrentIconPack(app, PACK);
        Launcher launcher = LauncherTestUtil.startLauncher();
        Bitmap own = workspaceIcon(launcher, NOTES);
        assertEquals(centre(packDrawable("browser")), centre(workspaceIcon(launcher, BROWSER)));

        // The package is removed before the removal broadcast is sent, so the launcher finds it
        // gone.
        StandInPhone.uninstallApp(app, PACK);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.fromParts("package", PACK, null)));
        LauncherTestUtil.settle();
        // Both the theme setting and the current setting are cleared to an empty string.
        assertEquals("", IconPackHandle.getThemeIconPack(app));
        assertEquals("", IconPackHandle.getCurrentIconPack(app));
        assertTrue(own.sameAs(workspaceIcon(launcher, BROWSER)));
    }

    @Test
    public void packValidity_otherPackMustAnswerAnAction_themePackNeedOnlyBeInstalled() {
        StandInPhone.installApps(app);
        IconPackHandle.setCurrentIconPack(app, BROWSER.getPackageName());
        // The browser package is installed but answers no icon pack action, so it is not a valid
        // current pack; the check leaves the setting as it was.
        assertFalse(IconPackUtils.isPackagePackValid(app, true));
        assertEquals(BROWSER.getPackageName(), IconPackHandle.getCurrentIconPack(app));
        IconPackHandle.setThemeIconPack(app, BROWSER.getPackageName());
        // Once the package is also the theme pack, being installed is enough.
        assertTrue(IconPackUtils.isPackagePackValid(app, true));
    }

    /**
     * Opens the preference's list and picks an entry. Settling first attaches the list's window,
     * on which the preference posts the list's dismissal.
     */
    private static AlertDialog choose(Preference pref, int entry) {
        // onClick is invoked by reflection to open the preference's list as a tap would.
        ReflectionHelpers.callInstanceMethod(pref, "onClick");
        LauncherTestUtil.settle();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(entry);
        // Settling after the click lets the chosen entry's change and the list's dismissal run.
        LauncherTestUtil.settle();
        // The dialog is returned so callers can read its entries.
        return list;
    }

    private boolean lastThemeAnswer() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The loop walks backward so the newest answer wins; it has no lower bound, so callers
        // rely on at least one answer having been sent.
        for (int i = sent.size() - 1; ; i--) {
            if (IconPackThemeBroadcastReceiver.ACTION_STATE_SET_THEME_ICON_PACK.equals(sent.get(i).getAction())) {
                // A missing extra reads as false.
                return sent.get(i).getBooleanExtra(IconPackThemeBroadcastReceiver.EXTRA_STATE, false);
            }
        }
    }

    private Drawable packDrawable(String name) {
        return IconPackUtils.getDrawableFromName(app, PACK, name);
    }

    /**
     * The icon that the workspace draws for the component.
     */
    private static Bitmap workspaceIcon(Launcher launcher, ComponentName component) {
        // getCompoundDrawables returns left, top, right and bottom, so index 1 is the icon drawn
        // above the label.
        return ((FastBitmapDrawable) workspaceView(launcher, component).getCompoundDrawables()[1]).getBitmap();
    }

    private static BubbleTextView workspaceView(Launcher launcher, ComponentName component) {
        Workspace workspace = launcher.getWorkspace();
        for (long screenId : workspace.getScreenOrder()) {
            ViewGroup items = workspace.getScreenWithId(screenId).getShortcutsAndWidgets();
            for (int i = 0; i < items.getChildCount(); i++) {
                View view = items.getChildAt(i);
                // The first view, in screen order, whose item targets the component is returned.
                if (component.equals(((ItemInfo) view.getTag()).getTargetComponent())) {
                    return (BubbleTextView) view;
                }
            }
        }
        throw new AssertionError(component + " is not on the workspace");
    }

    private static int centre(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // Both the pack drawable and, through centre(Bitmap), the workspace bitmap are compared at
        // one pixel, (24, 24) for this 48x48 render.
        drawable.setBounds(0, 0, 48, 48);
        drawable.draw(new Canvas(bitmap));
        return centre(bitmap);
    }

    private static int centre(Bitmap bitmap) {
        // Halves use integer division, for example (24, 24) for 48x48.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * The pixel at a fraction of the icon's size from its centre, in a clock direction in degrees.
     */
    private static int pixelOnHand(Bitmap clock, float degrees, float radius) {
        // Degrees run clockwise from 12 o'clock, and y subtracts the cosine because bitmap rows
        // grow downward. For size 100, 0 degrees and radius 0.2, the pixel is (50, 50 - 20) = (50,
        // 30).
        double angle = Math.toRadians(degrees);
        int size = clock.getWidth();
        return clock.getPixel((int) (size / 2 + radius * size * Math.sin(angle)),
                (int) (size / 2 - radius * size * Math.cos(angle)));
    }
}
