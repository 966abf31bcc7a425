/*
 * Holds the installed apps and the home-screen items in memory and hands them to the launcher.
 * startLoader posts the work to a shared worker thread: apps are loaded per user profile, items
 * are read from the database or laid out from the apps on first start, then screens, items and
 * hotseat suggestions are posted to the main thread. Later icon and package updates change the
 * same lists and post a rebind. mWorkspaceItems is guarded by its own lock, and the launcher is
 * held weakly, with each bind checking it is still there.
 */
package com.android.launcher3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.UserHandle;

import com.android.launcher3.LauncherSettings.Favorites;
import com.android.launcher3.compat.LauncherAppsCompat;
import com.android.launcher3.compat.UserManagerCompat;
import com.android.launcher3.model.LauncherDbHelper;
import com.android.launcher3.model.ModelWriter;
import com.android.launcher3.model.suggestion.SuggestAppsLoadUtils;
import com.android.launcher3.shortcuts.ShortcutInfoCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;

/**
 * The launcher's data: the installed apps and the home screen's items. It loads on the worker
 * thread and binds to the launcher on the main thread.
 */
public class LauncherModel {

    /**
     * Shared by every model in the process; getWorkerLooper starts a new one if it has stopped.
     */
    private static HandlerThread sWorkerThread;

    private final LauncherAppState mApp;
    private final Context mContext;
    private final LauncherDbHelper mDbHelper;
    private final ModelWriter mModelWriter;
    /**
     * Calling getWorkerLooper here means creating a model also starts the worker thread.
     */
    private final Handler mWorker = new Handler(getWorkerLooper());
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final ArrayList<AppInfo> mAllApps = new ArrayList<>();
    private final ArrayList<ItemInfoWithIcon> mWorkspaceItems = new ArrayList<>();
    /**
     * Weak, so the model, which lives for the process, does not keep a closed launcher alive.
     */
    private WeakReference<Launcher> mCallbacks = new WeakReference<>(null);
    private boolean mLoaded;

    public static synchronized Looper getWorkerLooper() {
        if (sWorkerThread == null || !sWorkerThread.isAlive()) {
            sWorkerThread = new HandlerThread("launcher-loader");
            sWorkerThread.start();
        }
        return sWorkerThread.getLooper();
    }

    LauncherModel(LauncherAppState app) {
        mApp = app;
        mContext = app.getContext();
        mDbHelper = new LauncherDbHelper(mContext);
        mModelWriter = new ModelWriter(mDbHelper, UserManagerCompat.getInstance(mContext));
    }

    public ModelWriter getWriter() {
        return mModelWriter;
    }

    /**
     * Loads once, then binds the screens, the items and the suggested apps to the launcher.
     */
    public void startLoader(Launcher launcher) {
        // Replaced before posting, so the results go to the newest launcher.
        mCallbacks = new WeakReference<>(launcher);
        mWorker.post(() -> {
            // A later startLoader skips loading and binds what is already in memory.
            if (!mLoaded) {
                for (UserHandle user : UserManagerCompat.getInstance(mContext).getUserProfiles()) {
                    loadApps(user);
                }
                loadWorkspace();
                mLoaded = true;
            }
            final ArrayList<ItemInfoWithIcon> items;
            synchronized (mWorkspaceItems) {
                // A copy taken under the lock, so the bind on the main thread does not share the
                // live list.
                items = new ArrayList<>(mWorkspaceItems);
            }
            // The TreeSet gives each screen id once, in ascending order, which becomes the page
            // order.
            TreeSet<Long> screens = new TreeSet<>();
            for (ItemInfo item : items) {
                screens.add(item.screenId);
            }
            // With no items there is still one empty page, screen 0.
            if (screens.isEmpty()) screens.add(0L);
            bindToLauncher(l -> l.bindScreensAndItems(new ArrayList<>(screens), items));
            refreshAndBindMostUsedApps();
        });
    }

    private void loadApps(UserHandle user) {
        // That user's apps are removed first, so reloading does not add them twice.
        mAllApps.removeIf(app -> app.user.equals(user));
        for (LauncherActivityInfo info : LauncherAppsCompat.getInstance(mContext).getActivityList(null, user)) {
            mAllApps.add(new AppInfo(info, mApp.getIconCache()));
        }
    }

    /**
     * Reads the items from the database. At the first start, when it holds none, every app is
     * placed on the screens in grid order and saved.
     */
    private void loadWorkspace() {
        UserManagerCompat userManager = UserManagerCompat.getInstance(mContext);
        ArrayList<ItemInfoWithIcon> items = new ArrayList<>();
        // Rows are read in _ID order.
        try (Cursor c = mDbHelper.getReadableDatabase().query(Favorites.TABLE_NAME, null,
                null, null, null, null, Favorites._ID)) {
            while (c.moveToNext()) {
                ItemInfoWithIcon item = new ItemInfoWithIcon();
                item.id = c.getLong(c.getColumnIndexOrThrow(Favorites._ID));
                item.container = c.getLong(c.getColumnIndexOrThrow(Favorites.CONTAINER));
                item.screenId = c.getLong(c.getColumnIndexOrThrow(Favorites.SCREEN));
                item.cellX = c.getInt(c.getColumnIndexOrThrow(Favorites.CELLX));
                item.cellY = c.getInt(c.getColumnIndexOrThrow(Favorites.CELLY));
                item.spanX = c.getInt(c.getColumnIndexOrThrow(Favorites.SPANX));
                item.spanY = c.getInt(c.getColumnIndexOrThrow(Favorites.SPANY));
                item.itemType = c.getInt(c.getColumnIndexOrThrow(Favorites.ITEM_TYPE));
                item.user = userManager.getUserForSerialNumber(c.getLong(c.getColumnIndexOrThrow(Favorites.PROFILE_ID)));
                try {
                    item.intent = Intent.parseUri(c.getString(c.getColumnIndexOrThrow(Favorites.INTENT)), 0);
                } catch (Exception e) {
                    // A row whose intent cannot be parsed is skipped.
                    continue;
                }
                AppInfo app = findApp(item.getTargetComponent(), item.user);
                // Items whose app is not installed for that user are left out of memory; their
                // rows are not deleted here.
                if (app != null) {
                    item.title = app.title;
                    item.iconBitmap = app.iconBitmap;
                    items.add(item);
                }
            }
        }
        // This also runs when rows exist but none was kept.
        if (items.isEmpty()) {
            InvariantDeviceProfile inv = mApp.getInvariantDeviceProfile();
            int perScreen = inv.numColumns * inv.numRows;
            for (int i = 0; i < mAllApps.size(); i++) {
                AppInfo app = mAllApps.get(i);
                ItemInfoWithIcon item = new ItemInfoWithIcon();
                // Ids start at 1, following the app order.
                item.id = i + 1;
                item.itemType = Favorites.ITEM_TYPE_APPLICATION;
                item.container = Favorites.CONTAINER_DESKTOP;
                // Example on 4x5: perScreen is 20, so app 23 goes to screen 1, cell (3,0), since
                // 23 % 20 = 3, 3 % 4 = 3 and 3 / 4 = 0.
                item.screenId = i / perScreen;
                item.cellX = (i % perScreen) % inv.numColumns;
                item.cellY = (i % perScreen) / inv.numColumns;
                item.title = app.title;
                item.intent = app.intent;
                item.user = app.user;
                item.iconBitmap = app.iconBitmap;
                items.add(item);
            }
            mModelWriter.updateItemsInDatabase(items);
        }
        synchronized (mWorkspaceItems) {
            mWorkspaceItems.clear();
            mWorkspaceItems.addAll(items);
        }
    }

    private AppInfo findApp(ComponentName component, UserHandle user) {
        for (AppInfo app : mAllApps) {
            // A null component never equals, so an item without one finds no app.
            if (app.componentName.equals(component) && app.user.equals(user)) return app;
        }
        return null;
    }

    /**
     * The desktop items of the screen, in the corner order of the align type.
     */
    public void getWorkspaceItemsWithScreenId(long screenId, ArrayList<ItemInfo> out, int align) {
        synchronized (mWorkspaceItems) {
            for (ItemInfo item : mWorkspaceItems) {
                if (item.container == Favorites.CONTAINER_DESKTOP && item.screenId == screenId) {
                    out.add(item);
                }
            }
        }
        // Sorted after the lock is released; the whole list is sorted, including anything the
        // caller put in it before.
        out.sort((a, b) -> Utilities.cellCompareWithTypeAlign(a.cellX, a.cellY, b.cellX, b.cellY, align));
    }

    /**
     * Keeps the given items, with their new cells, as the model's items of that screen.
     */
    public void updateWorkspaceItemsWithScreen(ArrayList<ItemInfo> items, long screenId) {
        synchronized (mWorkspaceItems) {
            for (ItemInfo item : items) {
                item.screenId = screenId;
                // Replaced by id, so an item moves rather than appearing twice; items must be
                // ItemInfoWithIcon, or the cast below throws. Only the in-memory list changes.
                mWorkspaceItems.removeIf(old -> old.id == item.id);
                mWorkspaceItems.add((ItemInfoWithIcon) item);
            }
        }
    }

    public void onPackagesReload(UserHandle user) {
        loadApps(user);
    }

    /**
     * Reloads the icons of the package's apps and items through the icon provider, then rebinds.
     */
    public void updateIconApp(String packageName, UserHandle user) {
        for (LauncherActivityInfo info : LauncherAppsCompat.getInstance(mContext).getActivityList(packageName, user)) {
            // One rendering per activity, shared by its AppInfo and every home item with the same
            // component and user.
            Bitmap icon = mApp.getIconCache().getIcon(info);
            AppInfo app = findApp(info.getComponentName(), user);
            if (app != null) {
                app.iconBitmap = icon;
            }
            synchronized (mWorkspaceItems) {
                for (ItemInfoWithIcon item : mWorkspaceItems) {
                    if (info.getComponentName().equals(item.getTargetComponent()) && item.user.equals(user)) {
                        item.iconBitmap = icon;
                    }
                }
            }
        }
        // The rebind is posted even when no activity matched.
        bindIconsChanged();
    }

    /**
     * Pinned shortcuts show their app's icon, so their package's icons are reloaded.
     */
    public void updatePinnedShortcuts(String packageName, List<ShortcutInfoCompat> shortcuts, UserHandle user) {
        updateIconApp(packageName, user);
    }

    /**
     * Binds the most used apps, filled with the default ones, to the hotseat.
     */
    public void refreshAndBindMostUsedApps() {
        SuggestAppsLoadUtils utils = SuggestAppsLoadUtils.getInstance();
        // Passes a copy of the app list, the used apps and the hotseat slot count.
        final List<AppInfo> apps = utils.getSuggestionApps(new ArrayList<>(mAllApps),
                utils.loadUsedApps(mContext), mApp.getInvariantDeviceProfile().numHotseatIcons);
        bindToLauncher(l -> l.bindHotseat(apps));
    }

    /**
     * Rebinds the apps with their current icons.
     */
    public void refreshAllAppsTask() {
        bindIconsChanged();
    }

    private void bindIconsChanged() {
        bindToLauncher(Launcher::rebindIcons);
    }

    /**
     * Runs the bind on the main thread, if the launcher is still there.
     */
    private void bindToLauncher(Consumer<Launcher> bind) {
        mMain.post(() -> {
            // Read when the post runs: if the launcher was collected in the meantime, the bind is
            // dropped.
            Launcher l = mCallbacks.get();
            if (l != null) bind.accept(l);
        });
    }
}
