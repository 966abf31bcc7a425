/*
 * Supplies activity icons from the icon pack mappings held by CustomDrawableFactory, with fixed
 * fallbacks. getIcon waits for the factory's first load and then tries, in order: a calendar
 * entry, a component entry (wrapped as a clock when one is mapped), a bundled camera drawable or
 * the app's manifest roundIcon on Oreo and later, and finally the superclass. A date and time
 * receiver on the worker looper reloads icons for the packages that have calendar mappings, so
 * their day-numbered drawables follow the date.
 */
package com.android.launcher3.iconpack;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherActivityInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.UserHandle;

import com.android.launcher3.LauncherAppState;
import com.android.launcher3.LauncherModel;
import com.android.launcher3.R;
import com.android.launcher3.Utilities;
import com.android.launcher3.compat.LauncherAppsCompat;
import com.android.launcher3.compat.UserManagerCompat;
import com.android.launcher3.graphics.DrawableFactory;
import com.android.launcher3.shortcuts.DeepShortcutManager;
import com.google.android.DynamicIconProvider;
import com.google.android.clock.CustomIconClock;
import com.google.android.clock.DynamicClock;

import org.xmlpull.v1.XmlPullParser;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CustomIconProvider extends DynamicIconProvider {

    public static final String PACKAGE_CAMERA = "com.vinsmart.camera";
    public static final String CLASS_CAMERA = "com.bq.camera3.common.MainActivity";
    public static final ComponentName COMPONENT_CAMERA = new ComponentName(PACKAGE_CAMERA, CLASS_CAMERA);

    private final Context mContext;
    private CustomDrawableFactory mFactory;
    /**
     * Holds the last day of the month the receiver acted on. It starts at 0, so the first
     * broadcast before Nougat always triggers a reload.
     */
    private int mDateOfMonth;
    private final BroadcastReceiver mDateChangeReceiver;

    public CustomIconProvider(Context context) {
        super(context);
        mContext = context;
        // The cast requires DrawableFactory.get to return a CustomDrawableFactory; any other
        // factory throws ClassCastException here.
        mFactory = (CustomDrawableFactory) DrawableFactory.get(context);
        mDateChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Before Nougat the receiver also gets a tick every minute, so reloads are skipped
                // unless the day of the month has actually changed.
                if (!Utilities.ATLEAST_NOUGAT) {
                    int date = Calendar.getInstance().get(Calendar.DATE);
                    if (date == mDateOfMonth) {
                        return;
                    }
                    mDateOfMonth = date;
                }
                final LauncherAppsCompat launcherAppsCompat = LauncherAppsCompat.getInstance(mContext);
                LauncherModel model = LauncherAppState.getInstance(context).getModel();
                DeepShortcutManager shortcutManager = DeepShortcutManager.getInstance(context);
                // For each user profile, the loop collects the packages that own calendar mappings
                // and have launchable activities for that user. The Set stops a package with
                // several calendar components from being reloaded twice.
                for (UserHandle user : UserManagerCompat.getInstance(context).getUserProfiles()) {
                    Set<String> packagesToUpdate = new HashSet<>();
                    for (ComponentName calendarIcon : mFactory.getIconPackCalendars().keySet()) {
                        String packageName = calendarIcon.getPackageName();
                        if (!launcherAppsCompat.getActivityList(packageName, user).isEmpty()) {
                            packagesToUpdate.add(packageName);
                        }
                    }
                    for (String packageName : packagesToUpdate) {
                        IconPackUtils.reloadIcon(shortcutManager, model, user, packageName);
                    }
                }

            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // On releases before Nougat the minute tick is added as well; it works together with the
        // day check in onReceive.
        if (!Utilities.ATLEAST_NOUGAT) {
            filter.addAction(Intent.ACTION_TIME_TICK);
        }
        // The worker-looper handler keeps the reload work off the main thread.
        mContext.registerReceiver(mDateChangeReceiver, filter, null, new Handler(LauncherModel.getWorkerLooper()));
    }

    @Override
    public Drawable getIcon(LauncherActivityInfo launcherActivityInfo, int iconDpi, boolean flattenDrawable) {
        mFactory.ensureInitialLoadComplete();
        Drawable drawable = null;
        String packageName = launcherActivityInfo.getApplicationInfo().packageName;
        ComponentName componentName = launcherActivityInfo.getComponentName();
        // Pack validity is checked on every call. An invalid pack skips all map lookups, although
        // the maps may still hold entries.
        if (IconPackUtils.isPackagePackValid(mContext, false)) {
            if (mFactory.getIconPackCalendars().containsKey(componentName)) {
                // The mapped name is used as a prefix and the current day is appended to it. For
                // example, a mapping of "cal_" on the 7th of the month looks up "cal_7".
                String calendar = mFactory.getIconPackCalendars().get(componentName) + Calendar.getInstance().get(Calendar.DATE);
                drawable = IconPackUtils.getDrawableFromName(mContext, mFactory.getPackagePack(), calendar);
            } else if (mFactory.getIconPackComponents().containsKey(componentName)) {
                String icon = mFactory.getIconPackComponents().get(componentName);
                drawable = IconPackUtils.getDrawableFromName(mContext, mFactory.getPackagePack(), icon);
                // Clock wrapping happens only on Oreo or later and only for icon names that have
                // clock metadata.
                if (Utilities.ATLEAST_OREO && mFactory.getIconPackClocks().containsKey(icon)) {
                    drawable = CustomIconClock.getClock(mContext, drawable, mFactory.getIconPackClocks().get(icon));
                }
            }
        }
        // The fallbacks run only on Oreo or later and only when the icon pack produced no
        // drawable.
        if (Utilities.ATLEAST_OREO && drawable == null) {
            // The switch key concatenates package and class. The case label compiles because both
            // constants are compile-time String constants.
            switch (componentName.getPackageName() + componentName.getClassName()) {
                case PACKAGE_CAMERA + CLASS_CAMERA:
                    drawable = mContext.getResources().getDrawable(R.drawable.ic_camera_app);
                    break;
                default:
                    // These calendar and desk clock components are left null on purpose, so the
                    // superclass draws them.
                    if (isVinCalendar(packageName)
                            || DynamicClock.DESK_CLOCK_VIN.equals(componentName)
                            || DynamicClock.DESK_CLOCK_GOOGLE.equals(componentName)) {
                        break;
                    } else {
                        // Any other component tries its manifest roundIcon. A null result still
                        // reaches the superclass.
                        drawable = getRoundIcon(componentName, iconDpi);
                        break;
                    }
            }
        }
        if (drawable == null) {
            return super.getIcon(launcherActivityInfo, iconDpi, flattenDrawable);
        } else {
            // mutate() gives the caller a drawable whose state is not shared with other users of
            // the same resource.
            return drawable.mutate();
        }
    }

    // Looks up the roundIcon attribute of the activity (or application) in the app's manifest.
    private Drawable getRoundIcon(ComponentName componentName, int density) {
        // Holds the attributes of the current start tag only. The map is cleared after each tag,
        // so values never carry over between elements.
        Map<String, String> attrRawValue = new HashMap<>();
        try {
            Resources resources = mContext.getPackageManager().getResourcesForApplication(componentName.getPackageName());
            XmlResourceParser parser = resources.getAssets().openXmlResourceParser("AndroidManifest.xml");
            String roundIcon = null;
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String element = parser.getName();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        attrRawValue.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    // Only elements that declare an icon are considered. The application's
                    // roundIcon is kept as a default while scanning continues; an activity or
                    // alias whose name matches the class overrides it and ends the scan through
                    // the break.
                    if (attrRawValue.containsKey("icon")) {
                        if (element.equals("application")) {
                            roundIcon = attrRawValue.get("roundIcon");
                        } else if (element.equals("activity") || element.equals("activity-alias")) {
                            if (attrRawValue.containsKey("name") && attrRawValue.get("name").equals(componentName.getClassName())) {
                                roundIcon = attrRawValue.get("roundIcon");
                                break;
                            }
                        }
                    }
                    attrRawValue.clear();
                }
            }
            parser.close();
            if (roundIcon != null) {
                // Raw values in a compiled manifest are usually references written as "@" followed
                // by a decimal resource id. When getIdentifier finds no match it returns 0, and
                // the id is then parsed from the text after the "@".
                int id = resources.getIdentifier(roundIcon, null, componentName.getPackageName());
                int iconId = id == 0 ? Integer.parseInt(roundIcon.substring(1)) : id;
                return resources.getDrawableForDensity(iconId, density);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
