/*
 * Finds installed icon packs, checks that the selected pack is still usable, loads drawables by
 * name from another package's resources, and reads a pack's appfilter XML into the lookup maps of
 * a CustomDrawableFactory. A package counts as an icon pack when it has an activity for one of a
 * fixed set of intent actions, and both listing and validation use that set. applyListIconPack
 * ties the parts together at runtime. On the model's worker looper it reloads app packages and has
 * the drawable factory refresh its pack. It then updates each package's icons and pinned shortcuts
 * before refreshing the app lists.
 */
package com.android.launcher3.iconpack;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

import com.android.launcher3.LauncherAppState;
import com.android.launcher3.LauncherModel;
import com.android.launcher3.compat.LauncherAppsCompat;
import com.android.launcher3.compat.UserManagerCompat;
import com.android.launcher3.graphics.DrawableFactory;
import com.android.launcher3.shortcuts.DeepShortcutManager;
import com.android.launcher3.shortcuts.ShortcutInfoCompat;
import com.android.launcher3.util.LooperExecutor;
import com.android.launcher3.util.PackageManagerHelper;
import com.google.android.clock.CustomIconClock;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IconPackUtils {

    /**
     * Intent actions that icon pack apps answer to; an activity for any one of them makes a
     * package an icon pack, both when listing providers and when validating the selection.
     */
    private static final String[] ICON_PACK_INTENTS = {
            "com.fede.launcher.THEME_ICONPACK",
            "com.anddoes.launcher.THEME",
            "com.novalauncher.THEME",
            "com.teslacoilsw.launcher.THEME",
            "com.gau.go.launcherex.theme",
            "org.adw.launcher.THEMES",
            "org.adw.launcher.icons.ACTION_PICK_ICON",
            "com.dlto.atom.launcher.THEME",
            "com.vinsmart.launcher.ICON_PACK_CUSTOM"
    };

    /**
     * Name of the XML resource, looked up with type xml, that maps components to drawable names
     * inside a pack.
     */
    private static final String NAME_XML_ICON_PACK = "appfilter";
    /**
     * Tag names in that XML for clock and calendar entries; plain entries use the tag item.
     */
    private static final String NAME_ITEM_CLOCK = "dynamic-clock";
    private static final String NAME_ITEM_CALENDAR = "calendar";

    /**
     * Maps package name to user-visible label; keying by package collapses a pack that answers
     * several actions into one entry, keeping the label from the last action queried.
     */
    public static HashMap<String, CharSequence> getIconPackProviders(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        HashMap<String, CharSequence> iconPackProviders = new HashMap<>();
        for (String intent : ICON_PACK_INTENTS) {
            final List<ResolveInfo> providers = packageManager.queryIntentActivities(new Intent(intent),
                    PackageManager.GET_META_DATA);
            for (final ResolveInfo provider : providers)
                iconPackProviders.put(provider.activityInfo.packageName, provider.loadLabel(packageManager));
        }
        return iconPackProviders;
    }

    /**
     * Looks a drawable up by resource name in another package; null or empty arguments, an unknown
     * package and any exception all give null.
     */
    public static Drawable getDrawableFromName(Context context, String packageName, String drawableName) {
        Drawable d = null;
        if (context == null) return d;

        if (drawableName == null || drawableName.isEmpty()) return d;

        if (packageName == null || packageName.isEmpty()) return d;

        try {
            Resources res = getResources(context, packageName);
            if (res == null) return null;
            // getIdentifier returns 0 when no drawable by that name exists; any exception thrown
            // while fetching is swallowed and d stays null.
            int id = res.getIdentifier(drawableName, "drawable", packageName);
            d = context.getPackageManager().getDrawable(packageName, id, null);
        } catch (Exception ignored) {
        }

        return d;
    }

    /**
     * Returns null, after printing the stack trace, when the package is not installed.
     */
    private static Resources getResources(Context context, String packageName) {
        Resources res = null;
        try {
            res = context.getPackageManager().getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * When the selected package equals the stored theme pack, only installation is checked, and
     * only that branch clears both stored values when asked; otherwise the package must have an
     * activity for one of the icon pack actions, and nothing is cleared.
     */
    public static boolean isPackagePackValid(Context ctx, boolean shouldClearIfInvalid) {
        if (ctx == null)
            return false;

        String selectedPackage = IconPackHandle.getCurrentIconPack(ctx);
        String selectedTheme = IconPackHandle.getThemeIconPack(ctx);

        // A missing or empty selection is reported invalid without touching stored values.
        if (selectedPackage == null || selectedPackage.isEmpty()) {
            return false;
        }
        final PackageManager packageManager = ctx.getPackageManager();

        if (selectedPackage.equals(selectedTheme)) {
            if (!PackageManagerHelper.isPackageInstalled(selectedPackage, ctx)) {
                if (shouldClearIfInvalid) {
                    IconPackHandle.setThemeIconPack(ctx, "");
                    IconPackHandle.setCurrentIconPack(ctx, "");
                }
                return false;
            } else return true;
        }

        boolean isValid = false;
        for (String intent : ICON_PACK_INTENTS) {
            // setPackage limits the query to the selected package, so any result at all proves it
            // answers this action.
            if (packageManager.queryIntentActivities(new Intent(intent).setPackage(selectedPackage),
                    PackageManager.GET_META_DATA).iterator().hasNext()) {
                isValid = true;
                break;
            }
        }
        return isValid;
    }

    /**
     * Posts the whole reload to the model's worker looper and returns at once; new icons appear
     * only after that task finishes.
     */
    public static void applyListIconPack(Context context) {

        // reload app and pinned shortcut icons with the new icon pack
        Runnable runnable = () -> {
            UserManagerCompat userManager = UserManagerCompat.getInstance(context);
            LauncherModel model = LauncherAppState.getInstance(context).getModel();

            // Every user's packages are reloaded first; then the factory from DrawableFactory.get,
            // which must be a CustomDrawableFactory or the cast throws, refreshes its icon pack.
            for (UserHandle userHandle : userManager.getUserProfiles()) {
                model.onPackagesReload(userHandle);
            }

            ((CustomDrawableFactory) DrawableFactory.get(context)).refreshIconPack();

            final DeepShortcutManager shortcutManager = DeepShortcutManager.getInstance(context);
            final LauncherAppsCompat launcherAppsCompat = LauncherAppsCompat.getInstance(context);
            for (UserHandle userHandle : userManager.getUserProfiles()) {
                // One set per user, so a package with several launcher activities is reloaded only
                // once.
                HashSet<String> packageSet = new HashSet<>();
                for (LauncherActivityInfo launcherActivityInfo : launcherAppsCompat
                        .getActivityList(null, userHandle)) {
                    packageSet.add(launcherActivityInfo.getComponentName().getPackageName());
                }
                final Iterator<String> uniquePackages = packageSet.iterator();
                while (uniquePackages.hasNext()) {
                    reloadIcon(shortcutManager, model, userHandle, uniquePackages.next());
                }
            }
            model.refreshAndBindMostUsedApps();
            model.refreshAllAppsTask();
        };
        new LooperExecutor(LauncherModel.getWorkerLooper()).execute(runnable);
    }

    /**
     * Updates one package's app icon for one user, then its pinned shortcuts, skipping the
     * shortcut update when none are pinned.
     */
    public static void reloadIcon(DeepShortcutManager shortcutManager, LauncherModel model, UserHandle user, String packageName) {
        model.updateIconApp(packageName, user);
        final List<ShortcutInfoCompat> pinnedShortcuts =
                shortcutManager.queryForPinnedShortcuts(packageName, user);
        if (!pinnedShortcuts.isEmpty())
            model.updatePinnedShortcuts(packageName, pinnedShortcuts, user);
    }

    /**
     * Adds entries to the factory's calendar, component and clock maps with put, so existing
     * entries stay and a later entry for the same key replaces an earlier one; an unknown package
     * or a pack without appfilter XML changes nothing.
     */
    public static void parseListIconPack(CustomDrawableFactory instance, PackageManager pm, String packageName) {
        int iconPackResId;
        try {
            Resources res = pm.getResourcesForApplication(packageName);
            iconPackResId = res.getIdentifier(NAME_XML_ICON_PACK, "xml", packageName);
            if (iconPackResId == 0) {
                // no icon pack exists
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // Component attributes are written as ComponentInfo{package/class}; only values wrapped in
        // exactly these markers are parsed.
        final String tag_component = "ComponentInfo{";
        final String tag_component_end = "}";
        final int length_component_head = tag_component.length();
        final int length_component_trail = tag_component_end.length();

        XmlResourceParser parser = pm.getXml(packageName, iconPackResId, null);

        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    final boolean isCalendar = name.equals(NAME_ITEM_CALENDAR);
                    // Calendar entries name their drawable with a prefix attribute and item
                    // entries with a drawable attribute; both are keyed by component.
                    if (isCalendar || name.equals("item")) {
                        String componentName = parser.getAttributeValue(null, "component");
                        String drawableName = parser.getAttributeValue(null, isCalendar ? "prefix" : "drawable");

                        if (componentName != null && drawableName != null &&
                                componentName.startsWith(tag_component) &&
                                componentName.endsWith(tag_component_end)) {

                            // Example: ComponentInfo{com.example/com.example.Main} loses its
                            // 14-character head and 1-character tail, leaving
                            // com.example/com.example.Main; a value unflattenFromString cannot
                            // parse gives null and the entry is skipped.
                            ComponentName component = ComponentName
                                    .unflattenFromString(componentName.substring(length_component_head,
                                            componentName.length() - length_component_trail));
                            if (component != null) {
                                if (isCalendar) {
                                    instance.getIconPackCalendars().put(component, drawableName);
                                } else {
                                    instance.getIconPackComponents().put(component, drawableName);
                                }
                            }
                        }
                    } else if (name.equals(NAME_ITEM_CLOCK)) {
                        // Clock entries are keyed by drawable name; missing layer indices default
                        // to -1 and missing default times to 0.
                        String drawableName = parser.getAttributeValue(null, "drawable");
                        if (drawableName != null) {
                            instance.getIconPackClocks().put(drawableName,
                                    new CustomIconClock.Metadata(
                                            parser.getAttributeIntValue(null, "hourLayerIndex", -1),
                                            parser.getAttributeIntValue(null, "minuteLayerIndex", -1),
                                            parser.getAttributeIntValue(null, "secondLayerIndex", -1),
                                            parser.getAttributeIntValue(null, "defaultHour", 0),
                                            parser.getAttributeIntValue(null, "defaultMinute", 0),
                                            parser.getAttributeIntValue(null, "defaultSecond", 0)));
                        }
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // A malformed document stops parsing but keeps the entries already read.
            e.printStackTrace();
        } finally {
            // Closing in finally releases the parser after success and after a parse error alike.
            parser.close();
        }
    }
}
