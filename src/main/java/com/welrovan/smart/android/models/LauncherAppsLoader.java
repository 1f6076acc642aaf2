/*
 * Loads the home-screen layout and the list of launchable apps on a worker thread and hands both
 * to the UI through LauncherCallbacks. run() drives the sequence: loadWorkspace reads the
 * favorites content provider into static background collections guarded by sBgLock, bindWorkspace
 * copies those collections and queues binding runnables for the main thread, waitForIdle pauses,
 * and then loadAndBindAllApps queries launcher activities and binds them. stopLocked sets
 * mStopped, which the load loops and every queued runnable check, so a loader that has been
 * replaced stops early and binds nothing more. The static addItemToDatabase and checkItemInfo
 * write to and check the same background collections from the worker thread.
 */
package com.welrovan.smart.android.models;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.welrovan.smart.android.AppInfo;
import com.welrovan.smart.android.ClockWidget;
import com.welrovan.smart.android.DeviceProfile;
import com.welrovan.smart.android.FolderInfo;
import com.welrovan.smart.android.IconCache;
import com.welrovan.smart.android.ItemInfo;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.LauncherAppWidgetInfo;
import com.welrovan.smart.android.LauncherAppWidgetProviderInfo;
import com.welrovan.smart.android.LauncherModelNew;
import com.welrovan.smart.android.LauncherProvider;
import com.welrovan.smart.android.LauncherSettings;
import com.welrovan.smart.android.ModelUtils;
import com.welrovan.smart.android.PagedView;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.ShortcutInfo;
import com.welrovan.smart.android.core.utils.FolderDb;
import com.welrovan.smart.android.settings.AppSettings;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The flags of an instance only ever change one way (mStopped and mLoadAndBindStepFinished are
 * only set to true), and mContext is set to null when run ends, so running the same instance a
 * second time would start with those flags already set and a null context.
 */
public class LauncherAppsLoader implements Runnable {
    /**
     * Screen id used when the bind page is negative. Items and widgets are then matched against -1
     * when they are split into the current screen and the other screens.
     */
    private static final long INVALID_SCREEN_ID = -1L;
    /**
     * Workspace items are bound this many at a time, with one main-thread runnable per chunk. For
     * example, 14 items give the ranges [0,6), [6,12) and [12,14).
     */
    private static final int ITEMS_CHUNK = 6;
    /**
     * Read and written under LauncherModelNew.mLock. It is true for the whole of run(), and while
     * it is true runBindSynchronousPage does nothing.
     */
    private boolean mIsLoaderTaskRunning;
    /**
     * Set when loadAndBindWorkspace starts. It is cleared by the finishing runnable of
     * bindWorkspace on the main thread and again at the end of run(). isLoadingWorkspace reports
     * it.
     */
    private boolean mIsLoadingAndBindingWorkspace;
    /**
     * Guards every static sBg collection below. Readers such as bindWorkspace take a copy while
     * holding it and then work on the copy.
     */
    public static final Object sBgLock = new Object();
    private final LauncherModelNew modelNew;
    /**
     * Label cache shared by ModelUtils.getShortcutInfo, the app sort comparator and the AppInfo
     * constructor during this loader's run, so each label is looked up at most once per key.
     */
    private final HashMap<Object, CharSequence> mLabelCache;
    /**
     * Every item loaded from the database, keyed by row id. This includes folder contents, widgets
     * and clock widgets, so it is the map used to decide which screens are still in use.
     */
    public static final HashMap<Long, ItemInfo> sBgItemsIdMap = new HashMap<>();
    /**
     * Shortcuts and folders that sit directly on the desktop or in the hotseat. Items inside a
     * folder go into their FolderInfo instead.
     */
    public static final ArrayList<ItemInfo> sBgWorkspaceItems = new ArrayList<>();
    public static final ArrayList<LauncherAppWidgetInfo> sBgAppWidgets = new ArrayList<>();
    /**
     * Clock widget items, which are kept apart from system app widgets and bound with
     * bindCustomWidget.
     */
    public static final ArrayList<LauncherAppWidgetInfo> sBgCustomAppWidgets = new ArrayList<>();
    /**
     * Folders keyed by row id. ModelUtils.findOrMakeFolder may create an entry when a folder's
     * contents are read before the folder's own row.
     */
    public static final HashMap<Long, FolderInfo> sBgFolders = new HashMap<>();
    /**
     * Shortcuts whose stored icon blob was queued by queueIconToBeChecked while loading. At the
     * end of run() they are passed to ModelUtils.updateSavedIcon and the map is cleared.
     */
    public static final HashMap<Object, byte[]> sBgDbIconCache = new HashMap<>();
    /**
     * Workspace screen ids in display order. The page index of bindWorkspace is an index into a
     * copy of this list.
     */
    public static final ArrayList<Long> sBgWorkspaceScreens = new ArrayList<>();
    private final boolean mIsLaunching;
    private boolean mLoadAndBindStepFinished;
    /**
     * Set to null at the end of run(), so every use of it must happen inside run().
     */
    private Context mContext;
    /**
     * Set only by stopLocked, under this loader's monitor. The load loop, waitForIdle and
     * tryGetCallbacks all check it.
     */
    private boolean mStopped;

    public LauncherAppsLoader(Context context, LauncherModelNew modelNew, boolean isLaunching, int flags) {
        this.mContext = context;
        this.mIsLaunching = isLaunching;
        this.modelNew = modelNew;
        mLabelCache = new HashMap<>();
    }

    public boolean isLaunching() {
        return mIsLaunching;
    }

    public boolean isLoadingWorkspace() {
        return mIsLoadingAndBindingWorkspace;
    }

    /**
     * Empties all seven background collections. loadWorkspace calls it while it already holds
     * sBgLock; Java monitors are re-entrant, so that call does not block.
     */
    public void clearSBgDataStructures() {
        synchronized (sBgLock) {
            sBgWorkspaceItems.clear();
            sBgAppWidgets.clear();
            sBgCustomAppWidgets.clear();
            sBgFolders.clear();
            sBgItemsIdMap.clear();
            sBgDbIconCache.clear();
            sBgWorkspaceScreens.clear();
        }
    }

    /**
     * Returns true when the provider reports it just loaded an old database. That value is passed
     * on to finishBindingItems. A failed load binds nothing and leaves the workspace unloaded, so
     * the next start of the loader loads it again.
     */
    private boolean loadAndBindWorkspace() {
        // Set before anything else, so isLoadingWorkspace reports true even when the load is
        // skipped because the workspace is already loaded.
        mIsLoadingAndBindingWorkspace = true;
        logE("loadAndBindWorkspace :mWorkspaceLoaded:" + this.modelNew.mWorkspaceLoaded);
        boolean isUpgradePath = false;
        // When the workspace is already loaded, nothing is read from the database and the existing
        // background collections are bound again.
        if (!this.modelNew.mWorkspaceLoaded) {
            try {
                // Any exception, including a missing column in the favorites table, ends here with
                // false. mWorkspaceLoaded stays false and nothing is bound.
                isUpgradePath = loadWorkspace();
            } catch (Exception e) {
                return isUpgradePath;
            }
            // Uses the same monitor as stopLocked. If a stop happened during the load, the
            // workspace is not marked loaded and nothing is bound, so the loader that replaces
            // this one reloads it.
            synchronized (LauncherAppsLoader.this) {
                if (mStopped) {
                    return isUpgradePath;
                }
                this.modelNew.mWorkspaceLoaded = true;
            }
        }
        // -1 is not INVALID_RESTORE_PAGE, so bindWorkspace treats this as a synchronous bind of
        // page -1. That gives a current screen id of -1, so every item and widget is sent through
        // the deferred list instead of being bound right away.
        bindWorkspace(-1, isUpgradePath);
        return isUpgradePath;
    }

    /**
     * Blocks the loader thread until the runnable passed to modelNew.runIdle has run, the loader
     * is stopped, or the model reports it is flushing the worker thread.
     */
    private void waitForIdle() {
        synchronized (LauncherAppsLoader.this) {
            // The runnable is posted while this thread holds the loader's monitor, and it needs
            // that monitor before it can set the flag. It therefore cannot run until wait()
            // releases the monitor, so its notify cannot happen before the wait starts.
            this.modelNew.runIdle(() -> {
                synchronized (LauncherAppsLoader.this) {
                    mLoadAndBindStepFinished = true;
                    LauncherAppsLoader.this.notify();
                }
            });
            // The wait lasts at most one second at a time, so the three conditions are checked
            // again even if no notify arrives.
            while (!mStopped && !mLoadAndBindStepFinished && !this.modelNew.mFlushingWorkerThread) {
                try {
                    LauncherAppsLoader.this.wait(1000L);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Rebinds a single page right away. It does nothing when the page is INVALID_RESTORE_PAGE,
     * when either apps or workspace is not loaded yet, or while a loader task is running. In those
     * cases the normal bind from run() takes care of the page.
     */
    public void runBindSynchronousPage(int synchronousBindPage) {
        if (synchronousBindPage == PagedView.INVALID_RESTORE_PAGE) {
            return;
        }
        if (!this.modelNew.mAllAppsLoaded || !this.modelNew.mWorkspaceLoaded) {
            return;
        }
        synchronized (LauncherModelNew.mLock) {
            if (mIsLoaderTaskRunning) {
                return;
            }
        }
        // Any pending model work is flushed before the page is bound again from the current
        // background collections.
        this.modelNew.flush();
        // Binds with isUpgradePath false, so this rebind never reports an old-database load to
        // finishBindingItems.
        bindWorkspace(synchronousBindPage, false);
        // onlyBindAllApps runs its bind right away when the caller is not the worker thread, and
        // posts it to the main thread when it is.
        onlyBindAllApps();
    }

    @Override
    public void run() {
        logE("run started");
        // Set under the model lock, which is the same lock runBindSynchronousPage uses to check
        // it.
        synchronized (LauncherModelNew.mLock) {
            mIsLoaderTaskRunning = true;
        }
        logE("keep_running started");
        synchronized (LauncherModelNew.mLock) {
            // A launch-time load runs at the default priority until the workspace is bound,
            // then drops to background.
            Process.setThreadPriority(mIsLaunching ? Process.THREAD_PRIORITY_DEFAULT : Process.THREAD_PRIORITY_BACKGROUND);
        }
        // The return value is not needed here because loadAndBindWorkspace already passes it to
        // finishBindingItems.
        loadAndBindWorkspace();
        // A stopped loader skips the priority change, the wait, the apps load and the onLoadingEnd
        // call, but it still drains the icon cache and releases its state below.
        if (!mStopped) {
            synchronized (LauncherModelNew.mLock) {
                if (mIsLaunching) {
                    // After the workspace bind has been queued, a launch-time load drops to
                    // background priority for the slower apps load.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                }
            }
            // The apps load starts only after waitForIdle returns, that is after the idle runnable
            // has run, the loader is stopped, or the worker is being flushed.
            waitForIdle();
            loadAndBindAllApps();
            logE("final Loading done");
            updateLoadingDone();
            synchronized (LauncherModelNew.mLock) {
                // Priority is restored, because the worker thread is reused for later tasks.
                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
            }
        }
        // Runs even when the loader was stopped, and must come before mContext is set to null
        // because updateSavedIcon is given mContext.
        synchronized (sBgLock) {
            for (Object key : sBgDbIconCache.keySet()) {
                ModelUtils.updateSavedIcon(mContext, this.modelNew.getIconCache(), (ShortcutInfo) key, sBgDbIconCache.get(key));
            }
            sBgDbIconCache.clear();
        }
        mContext = null;
        synchronized (LauncherModelNew.mLock) {
            // A newer loader may already have taken this loader's place in the model. Only a
            // reference that still points to this loader is cleared.
            if (this.modelNew.mLoaderTask == this) {
                this.modelNew.mLoaderTask = null;
            }
            mIsLoaderTaskRunning = false;
            mIsLoadingAndBindingWorkspace = false;
        }
    }

    /**
     * onLoadingEnd receives mStopped as read on the main thread when the runnable runs, not as it
     * was when the runnable was posted.
     */
    private void updateLoadingDone() {
        Runnable runnable = () -> {
            LauncherCallbacks callback = modelNew.getCallback();
            if (callback != null) {
                logE("finishBindingItems :called");
                callback.onLoadingEnd(mStopped);
            } else {
                logE("finishBindingItems :skipped");
            }
        };
        this.modelNew.runOnMainThread(runnable);
    }

    /**
     * The notify wakes waitForIdle at once instead of after its one-second timeout.
     */
    public void stopLocked() {
        synchronized (LauncherAppsLoader.this) {
            mStopped = true;
            LauncherAppsLoader.this.notify();
        }
    }

    /**
     * Gives the runnables queued during a bind the callbacks they may use. The result is null when
     * this loader was stopped or the model's callback object is no longer the one captured when
     * the bind was queued, so work queued for an older UI does nothing.
     */
    LauncherCallbacks tryGetCallbacks(LauncherCallbacks oldCallbacks) {
        synchronized (LauncherModelNew.mLock) {
            if (mStopped) {
                logE("tryGetCallbacks=> STOPPED");
                return null;
            }
            if (this.modelNew.getCallback() == null) {
                logE("tryGetCallbacks=> mCallbacks null");
                return null;
            }
            final LauncherCallbacks callbacks = this.modelNew.getCallback();
            if (callbacks != oldCallbacks) {
                logE("tryGetCallbacks=> not a valid callback");
                return null;
            }
            if (callbacks == null) {
                return null;
            }
            return callbacks;
        }
    }

    /**
     * Collects every app in mBgAllAppsList that has no workspace item for its component and passes
     * them together to addAndBindAddedWorkspaceApps. Nothing is passed when every app is already
     * placed.
     */
    private void verifyApplications() {
        final Context context = this.modelNew.getApp().getContext();
        final ArrayList<ItemInfo> added = new ArrayList<>();
        synchronized (sBgLock) {
            for (AppInfo appInfo : this.modelNew.mBgAllAppsList.data) {
                if (this.modelNew.getItemInfoForComponentName(appInfo.componentName).isEmpty()) {
                    added.add(appInfo);
                }
            }
        }
        if (!added.isEmpty()) {
            this.modelNew.addAndBindAddedWorkspaceApps(context, added);
        }
    }

    /**
     * Builds desktop folders from the names and package lists returned by FolderDb. For each name
     * it gathers the apps whose package is listed, whose component is valid and that are not yet
     * on the workspace. Two or more apps become a 1x1 desktop folder, one app is added as a plain
     * shortcut, and none adds nothing. For example, a list matching three apps, one of them
     * already placed, gives a folder of two.
     */
    private void loadFolder() {
        ArrayList<ItemInfo> items = new ArrayList<>();
        Context context = this.modelNew.getApp().getContext();
        final PackageManager pm = context.getPackageManager();
        Map<String, List<String>> allApps = FolderDb.INSTANCE.getAllApps(context);
        for (String folderName : allApps.keySet()) {
            List<String> packages = allApps.get(folderName);
            List<ShortcutInfo> folderItems = new ArrayList<>();
            for (AppInfo appInfo : this.modelNew.mBgAllAppsList.data) {
                if (packages.contains(appInfo.componentName.getPackageName())) {
                    // getItemInfoForComponentName is called without sBgLock here, unlike in
                    // verifyApplications.
                    if (ModelUtils.isValidPackageComponent(pm, appInfo.componentName) && this.modelNew.getItemInfoForComponentName(appInfo.componentName).isEmpty()) {
                        folderItems.add(appInfo.makeShortcut());
                    }
                }
            }
            if (folderItems.size() > 1) {
                FolderInfo fi = new FolderInfo();
                fi.title = folderName;
                fi.container = LauncherSettings.Favorites.CONTAINER_DESKTOP;
                fi.spanX = 1;
                fi.spanY = 1;
                for (ShortcutInfo si : folderItems) {
                    fi.add(si);
                }
                items.add(fi);
            } else if (folderItems.size() == 1) {
                items.add(folderItems.get(0));
            }
        }
        // The preference is written even when no items were built, so loadAllApps does not call
        // this method again for that preference key.
        if (!items.isEmpty()) {
            addAndBindWorkspaceFolder(context, items);
        }
        mContext.getSharedPreferences("smart_folder", Context.MODE_PRIVATE).edit().putBoolean("folder_loaded_5", true).apply();
    }

    /**
     * Places the given folders and shortcuts on free desktop cells, writes them to the database
     * and binds them. The placement and writes run on the worker thread and the bind on the main
     * thread. Null or empty input returns before anything is posted.
     */
    public void addAndBindWorkspaceFolder(final Context context, final ArrayList<ItemInfo> workspaceApps) {
        // Captured when the method is called; the bind is skipped unless the model still holds
        // this same callback object when the main-thread runnable runs.
        final LauncherCallbacks callbacks = this.modelNew.getCallback();
        if (workspaceApps == null) {
            return;
        }
        if (workspaceApps.isEmpty()) {
            return;
        }
        LauncherModelNew.runOnWorkerThread(new Runnable() {

            @Override
            public void run() {
                LauncherProvider lp;
                Pair<Long, int[]> coords;
                ArrayList<ItemInfo> addedApps = new ArrayList<>();
                ArrayList<Long> newScreens = new ArrayList<>();
                ArrayList<AppInfo> addedAppsToAllApps = new ArrayList<>();
                ArrayList<Long> orderedScreenIds = new ArrayList<>();
                // Screen ids come from a map keyed by screen rank, so iterating its keys gives the
                // screens in ascending rank order.
                TreeMap<Integer, Long> loadWorkspaceScreensDb = ModelUtils.loadWorkspaceScreensDb(context);
                for (Integer id : loadWorkspaceScreensDb.keySet()) {
                    Long screenId = loadWorkspaceScreensDb.get(id);
                    orderedScreenIds.add(screenId);
                }
                synchronized (sBgLock) {
                    for (ItemInfo item : workspaceApps) {
                        final String title = item.title.toString();
                        // An item whose title already exists as a shortcut or folder, as reported
                        // by ModelUtils.shortcutFolderExists, is skipped and not written again.
                        if (ModelUtils.shortcutFolderExists(context, title)) {
                            continue;
                        }
                        // When screens exist the search starts at index 1, the second screen; with
                        // no screens it starts at index 0.
                        final int firstScreenIndex = !orderedScreenIds.isEmpty() ? 1 : 0;
                        final Pair<Long, int[]> spotOnExistingScreens = ModelUtils.findNextAvailableIconSpace(context, title, null, firstScreenIndex, orderedScreenIds);
                        if (spotOnExistingScreens == null) {
                            lp = LauncherAppState.getLauncherProvider();
                            // Adds enough screens for the start index to exist, and always at
                            // least one. With no screens: max(1, 0+1-0) = 1 screen, searched from
                            // index 0. With one screen [a]: max(1, 1+1-1) = 1, giving [a, new]
                            // searched from index 1. With [a, b]: max(1, 0) = 1 extra screen at
                            // the end.
                            int addScreenCount = Math.max(1, firstScreenIndex + 1 - orderedScreenIds.size());
                            while (addScreenCount > 0) {
                                long screenId = lp.generateNewScreenId();
                                orderedScreenIds.add(screenId);
                                newScreens.add(screenId);
                                addScreenCount--;
                            }
                            coords = ModelUtils.findNextAvailableIconSpace(context, title, null, firstScreenIndex, orderedScreenIds);
                        } else {
                            coords = spotOnExistingScreens;
                        }
                        // The item is dropped when no cell is found even after new screens were
                        // added.
                        if (coords == null) {
                            continue;
                        }
                        // The folder is written first, so that it has its id; its contents are
                        // then written into it, one cell each in the folder's order.
                        if (item instanceof ShortcutInfo) {
                            item.itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
                        } else if (!(item instanceof FolderInfo)) {
                            continue;
                        }
                        // addItemToDatabase gives the item its new id before it returns, so
                        // item.id is valid for the folder's contents below.
                        addItemToDatabase(context, item, LauncherSettings.Favorites.CONTAINER_DESKTOP, coords.first, coords.second[0], coords.second[1], false);
                        if (item instanceof FolderInfo) {
                            int rank = 0;
                            for (ShortcutInfo shortcutInfo : ((FolderInfo) item).contents) {
                                shortcutInfo.itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
                                // Each content shortcut uses the folder's id as its container,
                                // screen 0, cellX set to its rank and cellY 0. For three apps the
                                // ranks are 0, 1 and 2.
                                addItemToDatabase(context, shortcutInfo, item.id, 0, rank++, 0, false);
                            }
                        }
                        addedApps.add(item);
                    }
                }
                // The screen order is saved even when no item was added, so screens created for an
                // item that still found no cell are kept in the order.
                LauncherAppsLoader.this.modelNew.updateWorkspaceScreenOrder(context, "addAndBindWorkspaceFolder", orderedScreenIds);
                if (!addedApps.isEmpty()) {
                    LauncherAppsLoader.this.modelNew.runOnMainThread(() -> {
                        LauncherCallbacks callbacks1 = LauncherAppsLoader.this.modelNew.getCallback();
                        if (callbacks == callbacks1 && callbacks1 != null) {
                            ArrayList<ItemInfo> currentInfos = new ArrayList<>();
                            ArrayList<ItemInfo> otherScreenInfos = new ArrayList<>();
                            if (!addedApps.isEmpty()) {
                                // Items on the screen of the last added item are bound as current;
                                // all the others are bound as items on other screens.
                                long currentScreen = addedApps.get(addedApps.size() - 1).screenId;
                                for (ItemInfo info : addedApps) {
                                    if (info.screenId == currentScreen) {
                                        currentInfos.add(info);
                                    } else {
                                        otherScreenInfos.add(info);
                                    }
                                }
                            }
                            callbacks1.bindAppsAdded(newScreens, otherScreenInfos, currentInfos, null);
                            if (!addedAppsToAllApps.isEmpty()) {
                                callbacks1.bindAppsUpdated(addedAppsToAllApps);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Claims grid cells for an item in the occupied map and returns false when it cannot be
     * placed. Hotseat items use one slot per position, with screenId as the position; desktop
     * items use a per-screen cell array; items in any other container are always accepted. Only
     * the hotseat case with no callback sets deleteOnInvalidPlacement, which tells the caller to
     * delete the row.
     */
    private boolean checkItemPlacement(HashMap<Long, ItemInfo[][]> occupied, ItemInfo item, AtomicBoolean deleteOnInvalidPlacement) {

        DeviceProfile grid = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile();
        final int xCount = (int) grid.numColumns;
        final int yCount = (int) grid.numRows;

        if (item.container == LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
            final LauncherCallbacks cb = modelNew.getCallback();
            if (cb == null) {
                deleteOnInvalidPlacement.set(true);
                return false;
            }

            ItemInfo[][] hotseatItems = occupied.get(LauncherSettings.Favorites.CONTAINER_HOTSEAT);
            // A hotseat position at or past numHotseatIcons is rejected but not marked for
            // deletion, so the row stays in the database.
            if (item.screenId >= grid.numHotseatIcons) {
                return false;
            }
            if (hotseatItems != null) {
                if (hotseatItems[(int) item.screenId][0] != null) {
                    return false;
                } else {
                    hotseatItems[(int) item.screenId][0] = item;
                    return true;
                }
            } else {
                // The hotseat array has numHotseatIcons rows of one slot each and is shared by
                // every hotseat item in this load.
                hotseatItems = new ItemInfo[(int) grid.numHotseatIcons][1];
                hotseatItems[(int) item.screenId][0] = item;
                occupied.put(LauncherSettings.Favorites.CONTAINER_HOTSEAT, hotseatItems);
                return true;
            }
        }

        if (!(item.container == LauncherSettings.Favorites.CONTAINER_DESKTOP)) {
            return true;
        }

        if (!occupied.containsKey(item.screenId)) {
            // The array is one cell larger than the grid in each direction. The bounds check below
            // keeps every item inside xCount by yCount.
            ItemInfo[][] items = new ItemInfo[xCount + 1][yCount + 1];
            occupied.put(item.screenId, items);
        }
        final ItemInfo[][] items = occupied.get(item.screenId);
        // With 4 columns, an item at cellX 3 with spanX 2 needs 3 + 2 = 5 > 4 columns, so it is
        // rejected; at cellX 2 it fits.
        if (item.container == LauncherSettings.Favorites.CONTAINER_DESKTOP &&
                (item.cellX < 0 || item.cellY < 0 || item.cellX + item.spanX > xCount || item.cellY + item.spanY > yCount)) {
            return false;
        }
        // Every cell is checked before any is claimed, so a rejected item leaves no partly marked
        // cells behind.
        for (int x = item.cellX; x < (item.cellX + item.spanX); x++) {
            for (int y = item.cellY; y < (item.cellY + item.spanY); y++) {
                if (items[x][y] != null) {
                    return false;
                }
            }
        }
        for (int x = item.cellX; x < (item.cellX + item.spanX); x++) {
            for (int y = item.cellY; y < (item.cellY + item.spanY); y++) {
                items[x][y] = item;
            }
        }
        return true;
    }

    /**
     * Rebuilds every background collection from the favorites table while holding sBgLock. Rows
     * whose app or widget provider is gone, or that cannot be placed, are deleted afterwards. It
     * also clears restored flags, creates a clock widget when needed, and updates screen order and
     * id counters. It returns whether the provider just loaded an old database.
     */
    private boolean loadWorkspace() throws Exception {
        final Context context = mContext;
        final ContentResolver contentResolver = context.getContentResolver();
        final PackageManager pm = context.getPackageManager();
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        final boolean isSafeMode = pm.isSafeMode();
        final DeviceProfile grid = this.modelNew.getApp().getDynamicGrid().getDeviceProfile();
        // With no provider nothing is cleared or read, and false is returned normally, so the
        // caller marks the workspace loaded and binds whatever the background collections already
        // hold.
        if (LauncherAppState.getLauncherProvider() == null) {
            return false;
        }
        // The layout resource depends on the grid: fewer than 4 rows gives
        // R.xml.default_workspace_small; otherwise more than 5 columns gives -1 and anything else
        // gives 0. For example, 5 rows by 6 columns passes -1 and 5 rows by 5 columns passes 0.
        LauncherAppState.getLauncherProvider().loadDefaultFavoritesIfNecessary(grid.numRows < 4.0f ? R.xml.default_workspace_small : grid.numColumns > 5.0f ? -1 : 0, grid.numRows, grid.numColumns);
        // Read after the default favorites step, because that step runs first on the provider.
        final boolean loadedOldDb = LauncherAppState.getLauncherProvider().justLoadedOldDb();
        synchronized (sBgLock) {
            clearSBgDataStructures();
            final ArrayList<Long> itemsToRemove = new ArrayList<>();
            final ArrayList<Long> restoredRows = new ArrayList<>();
            final Uri contentUri = LauncherSettings.Favorites.CONTENT_URI;
            final Cursor cursor = contentResolver.query(contentUri, null, null, null, null);
            // Hotseat occupancy is stored under the CONTAINER_HOTSEAT key and desktop occupancy
            // under each screen id, both in this one map.
            final HashMap<Long, ItemInfo[][]> occupied = new HashMap<>();
            try {
                // getColumnIndexOrThrow throws when a column is missing, which ends the whole load
                // through loadAndBindWorkspace's catch.
                final int idIndex = cursor.getColumnIndexOrThrow(LauncherSettings.BaseLauncherColumns._ID);
                final int intentIndex = cursor.getColumnIndexOrThrow(LauncherSettings.Favorites.INTENT);
                final int titleIndex = cursor.getColumnIndexOrThrow(LauncherSettings.Favorites.TITLE);
                final int iconTypeIndex = cursor.getColumnIndexOrThrow(LauncherSettings.Favorites.ICON_TYPE);
                final int iconIndex = cursor.getColumnIndexOrThrow(LauncherSettings.Favorites.ICON);
                final int iconPackageIndex = cursor.getColumnIndexOrThrow(LauncherSettings.Favorites.ICON_PACKAGE);
                final int iconResourceIndex = cursor.getColumnIndexOrThrow(LauncherSettings.Favorites.ICON_RESOURCE);
                final int containerIndex = cursor.getColumnIndexOrThrow(LauncherSettings.Favorites.CONTAINER);
                final int itemTypeIndex = cursor.getColumnIndexOrThrow(LauncherSettings.Favorites.ITEM_TYPE);
                final int appWidgetIdIndex = cursor.getColumnIndexOrThrow(LauncherSettings.Favorites.APPWIDGET_ID);
                final int appWidgetProviderIndex = cursor.getColumnIndexOrThrow(LauncherSettings.Favorites.APPWIDGET_PROVIDER);
                final int screenIndex = cursor.getColumnIndexOrThrow(LauncherSettings.Favorites.SCREEN);
                final int cellXIndex = cursor.getColumnIndexOrThrow(LauncherSettings.Favorites.CELLX);
                final int cellYIndex = cursor.getColumnIndexOrThrow(LauncherSettings.Favorites.CELLY);
                final int spanXIndex = cursor.getColumnIndexOrThrow(LauncherSettings.Favorites.SPANX);
                final int spanYIndex = cursor.getColumnIndexOrThrow(LauncherSettings.Favorites.SPANY);
                final int restoredIndex = cursor.getColumnIndexOrThrow(LauncherSettings.Favorites.RESTORED);
                final int hiddenIndex = cursor.getColumnIndexOrThrow(LauncherSettings.Favorites.HIDDEN);
                // intent is declared outside the row loop; the all-apps and booster rows have none.
                Intent intent = null;
                // mStopped is checked before each row, so a stop ends the read after the current
                // row.
                while (!mStopped && cursor.moveToNext()) {
                    // A new flag for each row, because only checkItemPlacement can set it and it
                    // must not carry over from an earlier row.
                    final AtomicBoolean deleteOnInvalidPlacement = new AtomicBoolean(false);
                    // An exception in one row is printed and that row is skipped; the loop goes on
                    // with the next row and the row is not deleted.
                    try {
                        final int itemType = cursor.getInt(itemTypeIndex);
                        boolean restored = cursor.getInt(restoredIndex) != 0;
                        switch (itemType) {
                            case LauncherSettings.Favorites.ITEM_TYPE_APPLICATION:
                            case LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT:
                            case LauncherSettings.Favorites.ITEM_TYPE_ALL_APPS:
                            case LauncherSettings.Favorites.ITEM_TYPE_BOOSTER: {
                                final long id = cursor.getLong(idIndex);
                                final String intentDescription = cursor.getString(intentIndex);
                                // the all-apps and booster buttons have no intent of their own to parse
                                if (itemType == LauncherSettings.Favorites.ITEM_TYPE_ALL_APPS || itemType == LauncherSettings.Favorites.ITEM_TYPE_BOOSTER) {
                                    intent = null;
                                } else {
                                    try {
                                        intent = Intent.parseUri(intentDescription, 0);
                                        final ComponentName componentName = intent.getComponent();
                                        // A component that no longer resolves: a row that is not
                                        // restored is skipped, and it is also deleted unless apps
                                        // may live on removable storage. A restored row is kept
                                        // and built below as a restored item.
                                        if (componentName != null && !ModelUtils.isValidPackageComponent(pm, componentName)) {
                                            if (!restored) {
                                                if (!this.modelNew.mAppsCanBeOnRemoveableStorage) {
                                                    itemsToRemove.add(id);
                                                }
                                                continue;
                                            }
                                        } else if (restored) {
                                            // the row no longer needs its restored flag
                                            restoredRows.add(id);
                                            restored = false;
                                        }
                                    } catch (URISyntaxException e) {
                                        // A row with an unparsable intent is skipped without being
                                        // deleted.
                                        continue;
                                    }
                                }
                                ShortcutInfo info;
                                // A restored row is built from its stored title and gets a
                                // replacement intent from ModelUtils.getRestoredItemIntent.
                                if (restored && intent != null) {
                                    info = ModelUtils.getRestoredItemInfo(cursor, this.modelNew.getIconCache(), titleIndex, intent);
                                    intent = ModelUtils.getRestoredItemIntent(cursor, context, intent);
                                } else if (itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION) {
                                    info = ModelUtils.getShortcutInfo(pm, this.modelNew, intent, context, cursor, iconIndex, titleIndex, mLabelCache);
                                } else if (itemType == LauncherSettings.Favorites.ITEM_TYPE_ALL_APPS) {
                                    info = ModelUtils.getShortcutInfo(cursor, context, titleIndex);
                                } else if (itemType == LauncherSettings.Favorites.ITEM_TYPE_BOOSTER) {
                                    info = ModelUtils.getShortcutBoosterInfo(cursor, titleIndex);
                                } else {
                                    info = ModelUtils.getShortcutInfo(cursor, this.modelNew, context, iconTypeIndex, iconPackageIndex, iconResourceIndex, iconIndex, titleIndex);
                                    // Only the plain shortcut branch adds these flags, and only to
                                    // intents that have both ACTION_MAIN and CATEGORY_LAUNCHER.
                                    if (intent.getAction() != null && intent.getCategories() != null &&
                                            intent.getAction().equals(Intent.ACTION_MAIN) &&
                                            intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                    }
                                }
                                // A row for which no info could be built is skipped without being
                                // deleted.
                                if (info != null) {
                                    info.id = id;
                                    info.intent = intent;
                                    final int container = cursor.getInt(containerIndex);
                                    info.container = container;
                                    info.screenId = cursor.getInt(screenIndex);
                                    info.cellX = cursor.getInt(cellXIndex);
                                    info.cellY = cursor.getInt(cellYIndex);
                                    // Shortcuts are always loaded as 1x1, whatever span the row
                                    // stores.
                                    info.spanX = 1;
                                    info.spanY = 1;
                                    deleteOnInvalidPlacement.set(false);
                                    // Contents of a folder (their container is a folder id) are
                                    // added to that folder. ModelUtils.findOrMakeFolder may create
                                    // the folder before its own row has been read; the folder's
                                    // row fills it in later.
                                    if (checkItemPlacement(occupied, info, deleteOnInvalidPlacement)) {
                                        if (container != LauncherSettings.Favorites.CONTAINER_HOTSEAT &&
                                                container != LauncherSettings.Favorites.CONTAINER_DESKTOP) {
                                            ModelUtils.findOrMakeFolder(sBgFolders, container).add(info);
                                        } else {
                                            sBgWorkspaceItems.add(info);
                                        }
                                        sBgItemsIdMap.put(info.id, info);
                                        // The stored icon blob may be queued in sBgDbIconCache,
                                        // which run() passes to updateSavedIcon at the end.
                                        this.modelNew.queueIconToBeChecked(sBgDbIconCache, info, cursor, iconIndex);
                                    } else if (deleteOnInvalidPlacement.get()) {
                                        itemsToRemove.add(id);
                                    }
                                }
                                break;
                            }
                            case LauncherSettings.Favorites.ITEM_TYPE_USER_FOLDER: {
                                final long id = cursor.getLong(idIndex);
                                // Reuses the folder that was already created when its contents
                                // came before it in the cursor, so those contents stay attached.
                                final FolderInfo folderInfo = ModelUtils.findOrMakeFolder(sBgFolders, id);
                                folderInfo.title = cursor.getString(titleIndex);
                                folderInfo.id = id;
                                final int container = cursor.getInt(containerIndex);
                                folderInfo.container = container;
                                folderInfo.screenId = cursor.getInt(screenIndex);
                                folderInfo.cellX = cursor.getInt(cellXIndex);
                                folderInfo.cellY = cursor.getInt(cellYIndex);
                                folderInfo.spanX = 1;
                                folderInfo.spanY = 1;
                                folderInfo.hidden = cursor.getInt(hiddenIndex) > 0;
                                deleteOnInvalidPlacement.set(false);
                                if (checkItemPlacement(occupied, folderInfo, deleteOnInvalidPlacement)) {
                                    // Only folders on the desktop or in the hotseat are workspace
                                    // items; any folder is still recorded in the id map and the
                                    // folder map.
                                    if (container == LauncherSettings.Favorites.CONTAINER_HOTSEAT ||
                                            container == LauncherSettings.Favorites.CONTAINER_DESKTOP) {
                                        sBgWorkspaceItems.add(folderInfo);
                                    }
                                    if (restored) {
                                        restoredRows.add(id);
                                    }
                                    sBgItemsIdMap.put(folderInfo.id, folderInfo);
                                    sBgFolders.put(folderInfo.id, folderInfo);
                                } else if (deleteOnInvalidPlacement.get()) {
                                    itemsToRemove.add(id);
                                }
                                break;
                            }
                            case LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET: {
                                final int appWidgetId = cursor.getInt(appWidgetIdIndex);
                                final String savedProvider = cursor.getString(appWidgetProviderIndex);
                                final long id = cursor.getLong(idIndex);
                                final AppWidgetProviderInfo provider = widgetManager.getAppWidgetInfo(appWidgetId);
                                // Outside safe mode, a widget whose provider can no longer be
                                // resolved is deleted.
                                if (!isSafeMode && (provider == null || provider.provider == null ||
                                        provider.provider.getPackageName() == null)) {
                                    itemsToRemove.add(id);
                                    break;
                                }
                                final LauncherAppWidgetInfo appWidgetInfo = new LauncherAppWidgetInfo(appWidgetId, provider.provider);
                                appWidgetInfo.id = id;
                                appWidgetInfo.screenId = cursor.getInt(screenIndex);
                                appWidgetInfo.cellX = cursor.getInt(cellXIndex);
                                appWidgetInfo.cellY = cursor.getInt(cellYIndex);
                                appWidgetInfo.spanX = cursor.getInt(spanXIndex);
                                appWidgetInfo.spanY = cursor.getInt(spanYIndex);
                                // When no LauncherAppWidgetProviderInfo can be built, the row is
                                // skipped and not deleted.
                                LauncherAppWidgetProviderInfo providerInfo = LauncherAppWidgetProviderInfo.fromProviderInfo(mContext, provider);
                                if (providerInfo == null) {
                                    break;
                                }
                                final int[] minSpan = Launcher.getMinSpanForWidget(context, providerInfo);
                                appWidgetInfo.minSpanX = minSpan[0];
                                appWidgetInfo.minSpanY = minSpan[1];
                                final int container = cursor.getInt(containerIndex);
                                // Widgets in any container other than the desktop or hotseat are
                                // skipped and kept in the database.
                                if (container != LauncherSettings.Favorites.CONTAINER_DESKTOP &&
                                        container != LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
                                    break;
                                }
                                appWidgetInfo.container = container;
                                deleteOnInvalidPlacement.set(false);
                                if (checkItemPlacement(occupied, appWidgetInfo, deleteOnInvalidPlacement)) {
                                    final String providerName = provider.provider.flattenToString();
                                    // When the provider component's flattened name differs from
                                    // the stored one, the row's stored provider name is updated to
                                    // the current name.
                                    if (!providerName.equals(savedProvider)) {
                                        final ContentValues values = new ContentValues();
                                        values.put(LauncherSettings.Favorites.APPWIDGET_PROVIDER, providerName);
                                        String[] args = {Integer.toString(cursor.getInt(idIndex))};
                                        contentResolver.update(contentUri, values, "_id= ?", args);
                                    }
                                    sBgItemsIdMap.put(appWidgetInfo.id, appWidgetInfo);
                                    sBgAppWidgets.add(appWidgetInfo);
                                } else if (deleteOnInvalidPlacement.get()) {
                                    itemsToRemove.add(id);
                                }
                                break;
                            }
                            // custom clock widget
                            case LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_WIDGET: {
                                final long id = cursor.getLong(idIndex);
                                // Clock widgets have no system widget id; each one uses
                                // CLOCK_WIDGET_ID and a component naming ClockWidget in this
                                // package.
                                final ComponentName cn = new ComponentName(mContext, ClockWidget.class.getName());
                                final LauncherAppWidgetInfo info = new LauncherAppWidgetInfo(LauncherAppWidgetInfo.CLOCK_WIDGET_ID, cn);
                                info.id = id;
                                info.screenId = cursor.getInt(screenIndex);
                                info.cellX = cursor.getInt(cellXIndex);
                                info.cellY = cursor.getInt(cellYIndex);
                                info.spanX = cursor.getInt(spanXIndex);
                                info.spanY = cursor.getInt(spanYIndex);
                                // A clock widget cannot shrink below its stored span.
                                info.minSpanX = info.spanX;
                                info.minSpanY = info.spanY;
                                // A clock widget that is not on the desktop is skipped and not
                                // deleted.
                                if (cursor.getInt(containerIndex) != LauncherSettings.Favorites.CONTAINER_DESKTOP) {
                                    break;
                                }
                                info.container = cursor.getInt(containerIndex);
                                // When the desktop widget setting is off, clock widget rows are
                                // deleted.
                                if (!AppSettings.get().isDesktopWidgetInfo()) {
                                    itemsToRemove.add(id);
                                } else if (info.spanX != (int) grid.numColumns) {
                                    itemsToRemove.add(id);
                                } else {
                                    deleteOnInvalidPlacement.set(false);
                                    // Unlike the other types, a clock widget that overlaps
                                    // something or is out of bounds is deleted, not just skipped.
                                    if (!checkItemPlacement(occupied, info, deleteOnInvalidPlacement)) {
                                        itemsToRemove.add(id);
                                    } else {
                                        sBgItemsIdMap.put(info.id, info);
                                        sBgCustomAppWidgets.add(info);
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Clears the partial result so a stopped load leaves no half-filled collections. The
            // caller then sees mStopped and does not mark the workspace loaded.
            if (this.mStopped) {
                clearSBgDataStructures();
                return false;
            }
            // When the returned button's container has an occupancy array, whatever item holds
            // slot [screenId][0] of that array is queued for deletion.
            final ItemInfo allAppsButton = this.modelNew.addAllAppsShortcutIfNecessary();
            if ((allAppsButton != null) && occupied.containsKey(allAppsButton.container)) {
                if (occupied.get(allAppsButton.container)[(int) allAppsButton.screenId][0] != null) {
                    itemsToRemove.add(occupied.get(allAppsButton.container)[(int) allAppsButton.screenId][0].id);
                }
            }
            final ItemInfo boosterButton = this.modelNew.addBoosterShortcutIfNecessaryEx();
            if (boosterButton != null && occupied.containsKey(boosterButton.container)) {
                if (occupied.get(boosterButton.container)[(int) boosterButton.screenId][0] != null) {
                    itemsToRemove.add(occupied.get(boosterButton.container)[(int) boosterButton.screenId][0].id);
                }
            }
            // Deletes go through one ContentProviderClient. A RemoteException on one id is ignored
            // and the next id is tried; any other exception ends the deleting and the client is
            // still released.
            if (!itemsToRemove.isEmpty()) {
                ContentProviderClient cp = null;
                try {
                    final Uri uri = LauncherSettings.Favorites.CONTENT_URI;
                    cp = contentResolver.acquireContentProviderClient(uri);
                    for (long id : itemsToRemove) {
                        logE("Deleted marked:" + id);
                        final Uri itemToDelete = LauncherSettings.Favorites.getContentUri(id, false);
                        try {
                            cp.delete(itemToDelete, null, null);
                        } catch (RemoteException ignored) {
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (cp != null) {
                        cp.release();
                    }
                }
            }
            // A single update clears the restored flag on all collected rows. For ids 12 and 15
            // the selection is "_id IN (12, 15)".
            if (!restoredRows.isEmpty()) {
                ContentProviderClient cp = null;
                try {
                    final Uri uri = LauncherSettings.Favorites.CONTENT_URI;
                    cp = contentResolver.acquireContentProviderClient(uri);

                    String ids = TextUtils.join(", ", restoredRows);
                    final ContentValues values = new ContentValues();
                    values.put(LauncherSettings.Favorites.RESTORED, 0);
                    cp.update(uri, values, LauncherSettings.Favorites._ID + " IN (" + ids + ")", null);
                } catch (RemoteException e) {
                } finally {
                    if (cp != null) {
                        cp.release();
                    }
                }
            }
            // For an old database the screens are rebuilt from the desktop items' screen ids,
            // sorted ascending, and saved as the new order. The provider's maximum screen id and
            // item id are raised so newly generated ids do not repeat loaded ones. Desktop items
            // on screens 3, 1 and 3 give [1, 3] and a maximum screen id of 3.
            if (loadedOldDb) {
                long maxScreenId = 0;
                long maxItemId = 0;
                for (ItemInfo itemInfo : sBgItemsIdMap.values()) {
                    long screenId = itemInfo.screenId;
                    if (itemInfo.container == LauncherSettings.Favorites.CONTAINER_DESKTOP &&
                            !sBgWorkspaceScreens.contains(screenId)) {
                        sBgWorkspaceScreens.add(screenId);
                        if (screenId > maxScreenId) {
                            maxScreenId = screenId;
                        }
                    }
                }
                // orderedScreens is the same list object as sBgWorkspaceScreens, so the sort
                // reorders the background list itself.
                ArrayList<Long> orderedScreens = sBgWorkspaceScreens;
                Collections.sort(orderedScreens);
                Log.e("loadedOldDb ", "sBgWorkspaceScreens:" + orderedScreens);
                LauncherAppState.getLauncherProvider().updateMaxScreenId(maxScreenId);
                this.modelNew.updateWorkspaceScreenOrder(context, "loadedOldDb", orderedScreens);
                for (ItemInfo itemInfo : sBgItemsIdMap.values()) {
                    maxItemId = Math.max(maxItemId, itemInfo.id);
                }
                LauncherAppState.getLauncherProvider().updateMaxItemId(maxItemId);
            } else {
                // The saved screen order is read in ascending rank order.
                TreeMap<Integer, Long> orderedScreens = ModelUtils.loadWorkspaceScreensDb(mContext);
                for (Integer i : orderedScreens.keySet()) {
                    sBgWorkspaceScreens.add(orderedScreens.get(i));
                }
                boolean customWidgetAdded = false;
                // A clock widget is added only when the setting is on and no valid clock widget
                // was loaded, for example after one was deleted above for having the wrong width.
                if (AppSettings.get().isDesktopWidgetInfo() && sBgCustomAppWidgets.isEmpty()) {
                    int xSpan = (int) grid.numColumns;
                    int ySpan = ModelUtils.getSpanY(mContext, grid);
                    final ComponentName cn = new ComponentName(mContext, ClockWidget.class.getName());
                    LauncherAppWidgetInfo appWidgetInfo = new LauncherAppWidgetInfo(LauncherAppWidgetInfo.CLOCK_WIDGET_ID, cn);
                    appWidgetInfo.cellX = 0;
                    appWidgetInfo.cellY = 0;
                    appWidgetInfo.container = LauncherSettings.Favorites.CONTAINER_DESKTOP;
                    // This screen id is a starting value; the id found by the search below takes
                    // its place.
                    appWidgetInfo.screenId = 1;
                    appWidgetInfo.spanX = xSpan;
                    appWidgetInfo.spanY = ySpan;
                    appWidgetInfo.minSpanX = xSpan;
                    appWidgetInfo.minSpanY = ySpan;
                    ArrayList<ItemInfo> items =
                            ModelUtils.getItemsInLocalCoordinates(context);
                    Pair<Long, int[]> coords = ModelUtils.findNextCustomWidgetCoordinates(items, sBgWorkspaceScreens, appWidgetInfo.spanX, appWidgetInfo.spanY);
                    // With no room on any existing screen, a new screen is appended and searched.
                    // customWidgetAdded is set even when that search fails, so the order is saved
                    // below; the empty new screen is then dropped as unused.
                    if (coords == null) {
                        long screenId = LauncherAppState.getLauncherProvider().generateNewScreenId();
                        sBgWorkspaceScreens.add(screenId);
                        int[] cellXY = new int[2];
                        boolean found = ModelUtils.findNextAvailableCustomWidgetSpaceInScreen(items, cellXY, screenId, xSpan, ySpan);
                        if (found) {
                            coords = new Pair<>(screenId, cellXY);
                        }
                        customWidgetAdded = true;
                    }
                    if (coords != null) {
                        ContentValues values = new ContentValues();
                        appWidgetInfo.cellX = coords.second[0];
                        appWidgetInfo.cellY = coords.second[1];
                        appWidgetInfo.screenId = coords.first;
                        appWidgetInfo.onAddToDatabase(values);
                        // The id is generated after onAddToDatabase has filled the values, and
                        // then written into the values directly.
                        appWidgetInfo.id = LauncherAppState.getLauncherProvider().generateNewItemId();
                        values.put(LauncherSettings.Favorites._ID, appWidgetInfo.id);
                        appWidgetInfo.updateValuesWithCoordinates(values,
                                appWidgetInfo.cellX, appWidgetInfo.cellY);
                        try {
                            context.getContentResolver().insert(LauncherSettings.Favorites.CONTENT_URI_NO_NOTIFICATION, values);
                            // The widget is added to the background collections only when the
                            // insert did not throw, so memory and database stay in step.
                            sBgItemsIdMap.put(appWidgetInfo.id, appWidgetInfo);
                            sBgCustomAppWidgets.add(appWidgetInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A screen is unused when no desktop item in the id map is on it. Widgets and
                // folders count too, because they are in the id map.
                List<Long> unusedScreens = new ArrayList<>(sBgWorkspaceScreens);
                for (ItemInfo item : sBgItemsIdMap.values()) {
                    long screenId = item.screenId;
                    if (item.container == LauncherSettings.Favorites.CONTAINER_DESKTOP) {
                        if (unusedScreens.contains(screenId)) {
                            // screenId is a primitive long, so this call resolves to
                            // remove(Object) with a boxed Long and removes by value, not by index.
                            unusedScreens.remove(screenId);
                        }
                    }
                }
                boolean removedUnusedScreens = !unusedScreens.isEmpty();
                if (removedUnusedScreens) {
                    sBgWorkspaceScreens.removeAll(unusedScreens);
                }
                // The order is saved only when it changed. Otherwise the provider is just given
                // the largest screen id, for example 7 for screens [1, 3, 7].
                if (customWidgetAdded || removedUnusedScreens) {
                    this.modelNew.updateWorkspaceScreenOrder(context, "not loadedOldDb", sBgWorkspaceScreens);
                } else if (!sBgWorkspaceScreens.isEmpty()) {
                    LauncherAppState.getLauncherProvider().updateMaxScreenId(Collections.max(sBgWorkspaceScreens));
                }
            }
            return loadedOldDb;
        }
    }

    /**
     * Drops null entries from allWorkspaceItems in place, then splits the items. Desktop items on
     * the current screen and all hotseat items count as current. An item in any other container
     * counts as current only when an item with that container's id has already been placed in the
     * current list.
     */
    private void filterCurrentWorkspaceItems(long currentScreenId, ArrayList<ItemInfo> allWorkspaceItems, ArrayList<ItemInfo> currentScreenItems, ArrayList<ItemInfo> otherScreenItems) {
        Iterator<ItemInfo> iter = allWorkspaceItems.iterator();
        while (iter.hasNext()) {
            ItemInfo i = iter.next();
            if (i == null) {
                iter.remove();
            }
        }
        Set<Object> itemsOnScreen = new HashSet<>();
        // Sorting by container value decides the order in which containers are visited. The
        // container-id check below only puts an item in the current list when its container's item
        // comes earlier in this order. The cast to int keeps the difference's sign only while the
        // container values are within int range of each other.
        Collections.sort(allWorkspaceItems, new Comparator<ItemInfo>() {
            @Override
            public int compare(ItemInfo lhs, ItemInfo rhs) {
                return (int) (lhs.container - rhs.container);
            }
        });
        for (ItemInfo info : allWorkspaceItems) {
            if (info.container == LauncherSettings.Favorites.CONTAINER_DESKTOP) {
                if (info.screenId == currentScreenId) {
                    currentScreenItems.add(info);
                    itemsOnScreen.add(info.id);
                } else {
                    otherScreenItems.add(info);
                }
            } else if (info.container == LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
                currentScreenItems.add(info);
                itemsOnScreen.add(info.id);
            } else {
                if (itemsOnScreen.contains(info.container)) {
                    currentScreenItems.add(info);
                    itemsOnScreen.add(info.id);
                } else {
                    otherScreenItems.add(info);
                }
            }
        }
    }

    /**
     * Only desktop widgets on the current screen count as current; every other widget, including
     * any in the hotseat, is bound with the other screens.
     */
    private void filterCurrentAppWidgets(long currentScreenId, ArrayList<LauncherAppWidgetInfo> appWidgets, ArrayList<LauncherAppWidgetInfo> currentScreenWidgets, ArrayList<LauncherAppWidgetInfo> otherScreenWidgets) {
        for (LauncherAppWidgetInfo widget : appWidgets) {
            if (widget == null) continue;
            if (widget.container == LauncherSettings.Favorites.CONTAINER_DESKTOP &&
                    widget.screenId == currentScreenId) {
                currentScreenWidgets.add(widget);
            } else {
                otherScreenWidgets.add(widget);
            }
        }
    }

    /**
     * Same split as for app widgets, applied to the clock widgets.
     */
    private void filterCurrentCustomWidgets(long currentScreenId, ArrayList<LauncherAppWidgetInfo> appWidgets, ArrayList<LauncherAppWidgetInfo> currentScreenWidgets, ArrayList<LauncherAppWidgetInfo> otherScreenWidgets) {
        for (LauncherAppWidgetInfo widget : appWidgets) {
            if (widget == null) continue;
            if (widget.container == LauncherSettings.Favorites.CONTAINER_DESKTOP &&
                    widget.screenId == currentScreenId) {
                currentScreenWidgets.add(widget);
            } else {
                otherScreenWidgets.add(widget);
            }
        }
    }

    /**
     * A folder's position is taken from the id map. A folder that is missing from either map is
     * left out of both results and is not bound.
     */
    private void filterCurrentFolders(long currentScreenId, HashMap<Long, ItemInfo> itemsIdMap, HashMap<Long, FolderInfo> folders, HashMap<Long, FolderInfo> currentScreenFolders, HashMap<Long, FolderInfo> otherScreenFolders) {
        for (long id : folders.keySet()) {
            ItemInfo info = itemsIdMap.get(id);
            FolderInfo folder = folders.get(id);
            if (info == null || folder == null) continue;
            if (info.container == LauncherSettings.Favorites.CONTAINER_DESKTOP &&
                    info.screenId == currentScreenId) {
                currentScreenFolders.put(id, folder);
            } else {
                otherScreenFolders.put(id, folder);
            }
        }
    }

    /**
     * Sorts by one number per item: container * (columns * rows * 6) + screenId * (columns * rows)
     * + cellY * columns + cellX. On a 4 by 5 grid, an item on screen 2 at row 1, column 3 scores
     * 40 + 4 + 3 = 47 plus its container term. The difference is cast to int for the comparison.
     */
    private void sortWorkspaceItemsSpatially(ArrayList<ItemInfo> workspaceItems) {
        final DeviceProfile grid = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile();
        Collections.sort(workspaceItems, new Comparator<ItemInfo>() {
            @Override
            public int compare(ItemInfo lhs, ItemInfo rhs) {
                final int xCount = (int) grid.numColumns;
                final int yCount = (int) grid.numRows;
                final long lr = (lhs.container * (xCount * yCount * 6) +
                        lhs.screenId * (xCount * yCount) + lhs.cellY * (xCount) + lhs.cellX);
                final long rr = (rhs.container * (xCount * yCount * 6) +
                        rhs.screenId * (xCount * yCount) + rhs.cellY * (xCount) + rhs.cellX);
                return (int) (lr - rr);
            }
        });
    }

    /**
     * Posted as a binding runnable, so it runs on the main thread after startBinding and before
     * any items.
     */
    private void bindWorkspaceScreens(final LauncherCallbacks oldCallbacks, final ArrayList<Long> orderedScreens) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                LauncherCallbacks callbacks = tryGetCallbacks(oldCallbacks);
                if (callbacks != null) {
                    callbacks.bindScreens(orderedScreens);
                }
            }
        };
        modelNew.runOnMainThread(r, LauncherModelNew.MAIN_THREAD_BINDING_RUNNABLE);
    }

    /**
     * Deletes hidden apps from the bind lists and the database. The lists are this bind's copies,
     * but the FolderInfo and ShortcutInfo objects in them are the same objects held in the
     * background collections, so folder removals and the container change also show there. Hidden
     * entries that cannot be parsed as component names are ignored.
     */
    private void removeHiddenAppsWorkspaceItems(final ArrayList<ItemInfo> workspaceItems,
                                               final ArrayList<LauncherAppWidgetInfo> appWidgets, final ArrayList<LauncherAppWidgetInfo> customWidgets,
                                               final HashMap<Long, FolderInfo> folders) {
        List<ComponentName> components = new ArrayList<>();
        List<String> packages = new ArrayList<>();

        for (String hiddenAppString : AppSettings.get().getHiddenAppsList()){
            ComponentName componentName = ComponentName
                    .unflattenFromString(hiddenAppString);
            if (componentName != null) {
                components.add(componentName);
                packages.add(componentName.getPackageName());
            }
        }

        // Iterates backward so that removing index i does not shift the entries still to be
        // visited.
        for (int i = workspaceItems.size() - 1; i >= 0; i--) {
            ItemInfo itemInfo = workspaceItems.get(i);
            if (itemInfo instanceof ShortcutInfo) {
                final ShortcutInfo shortcutInfo = (ShortcutInfo) itemInfo;
                if (shortcutInfo.intent != null &&
                        shortcutInfo.intent.getComponent() != null &&
                        components.contains(shortcutInfo.intent.getComponent())) {
                    LauncherModelNew.deleteItemFromDatabase(mContext, shortcutInfo);
                    workspaceItems.remove(i);
                }
            } else {
                // Every workspace item that is not a ShortcutInfo is treated as a FolderInfo.
                FolderInfo folder = (FolderInfo) itemInfo;
                List<ShortcutInfo> folderItems = folder.contents;
                for (int j = folderItems.size() - 1; j >= 0; j--) {
                    ShortcutInfo shortcutInfo = folderItems.get(j);
                    if (shortcutInfo.intent != null && shortcutInfo.intent.getComponent() != null) {
                        // A normal folder loses its hidden apps, while a hidden folder keeps only
                        // hidden apps and loses all the others.
                        if (!folder.hidden) {
                            if (components.contains(shortcutInfo.intent.getComponent())) {
                                LauncherModelNew.deleteItemFromDatabase(mContext, shortcutInfo);
                                folder.remove(shortcutInfo);
                            }
                        } else {
                            if (!components.contains(shortcutInfo.intent.getComponent())) {
                                LauncherModelNew.deleteItemFromDatabase(mContext, shortcutInfo);
                                folder.remove(shortcutInfo);
                            }
                        }
                    }
                }
                // A folder with one app left is replaced by that app at the folder's cell. The app
                // is appended to the end of the list, which the backward loop has already passed,
                // so it is not checked again.
                if (folder.contents.size() == 1) {
                    ShortcutInfo shortcutInfo = folder.contents.get(0);
                    shortcutInfo.container = folder.container;
                    LauncherModelNew.deleteItemFromDatabase(mContext, folder);
                    LauncherModelNew.addOrMoveItemInDatabase(mContext, shortcutInfo,
                            folder.container, folder.screenId, folder.cellX, folder.cellY);
                    workspaceItems.remove(i);
                    workspaceItems.add(shortcutInfo);
                    folders.remove(itemInfo.id);
                } else if (folder.contents.isEmpty()) {
                    LauncherModelNew.deleteFolderContentsFromDatabase(mContext, folder);
                    workspaceItems.remove(i);
                    folders.remove(itemInfo.id);
                }

            }
        }

        // Widgets are matched by the package of their provider, not by the full component name.
        for (int i = appWidgets.size() - 1; i >= 0; i--) {
            LauncherAppWidgetInfo widgetInfo = appWidgets.get(i);
            if (widgetInfo.providerName != null &&
                    packages.contains(widgetInfo.providerName.getPackageName())) {
                LauncherModelNew.deleteItemFromDatabase(mContext, widgetInfo);
                appWidgets.remove(i);
            }
        }

        for (int i = customWidgets.size() - 1; i >= 0; i--) {
            LauncherAppWidgetInfo widgetInfo = customWidgets.get(i);
            if (widgetInfo.providerName != null &&
                    packages.contains(widgetInfo.providerName.getPackageName())) {
                LauncherModelNew.deleteItemFromDatabase(mContext, widgetInfo);
                customWidgets.remove(i);
            }
        }
    }

    /**
     * Queues main-thread binds in this order: item chunks, then folders, then app widgets, then
     * clock widgets. When deferredBindRunnables is given, each runnable goes into that list
     * instead of being posted, and stays there until the list is run.
     */
    private void bindWorkspaceItems(final LauncherCallbacks oldCallbacks, final ArrayList<ItemInfo> workspaceItems, final ArrayList<LauncherAppWidgetInfo> appWidgets, final ArrayList<LauncherAppWidgetInfo> customWidgets, final HashMap<Long, FolderInfo> folders, ArrayList<Runnable> deferredBindRunnables) {
        final boolean postOnMainThread = (deferredBindRunnables != null);
        // Hidden apps are removed before the size is read, so the chunks cover only the items that
        // remain.
        removeHiddenAppsWorkspaceItems(workspaceItems, appWidgets, customWidgets, folders);
        final int N = workspaceItems.size();
        for (int i = 0; i < N; i += ITEMS_CHUNK) {
            final int start = i;
            final int chunkSize = (i+ITEMS_CHUNK <= N) ? ITEMS_CHUNK : (N-i);
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    LauncherCallbacks callbacks = tryGetCallbacks(oldCallbacks);
                    if (callbacks != null) {
                        // Each chunk passes the whole list with its own start and end, so the list
                        // must not change between queueing and running, which is why it is this
                        // bind's own copy.
                        callbacks.bindItems(workspaceItems, start, start+chunkSize,
                                false);
                    }else{
                        logE("bindWorkspaceItems: null callback");
                    }
                }
            };
            if (postOnMainThread) {
                deferredBindRunnables.add(r);
            } else {
                modelNew.runOnMainThread(r, LauncherModelNew.MAIN_THREAD_BINDING_RUNNABLE);
            }
        }

        if (!folders.isEmpty()) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    LauncherCallbacks callbacks = tryGetCallbacks(oldCallbacks);
                    if (callbacks != null) {
                        callbacks.bindFolders(folders);
                    }
                }
            };
            if (postOnMainThread) {
                deferredBindRunnables.add(r);
            } else {
                modelNew.runOnMainThread(r, LauncherModelNew.MAIN_THREAD_BINDING_RUNNABLE);
            }
        }
        
        int appWidgetCount = appWidgets.size();
        Log.e("Bind workspace","appWidgets size"+appWidgetCount);
        for (int i = 0; i < appWidgetCount; i++) {
            final LauncherAppWidgetInfo widget = appWidgets.get(i);
            final Runnable r = new Runnable() {
                public void run() {
                    LauncherCallbacks callbacks = tryGetCallbacks(oldCallbacks);
                    if (callbacks != null) {
                        callbacks.bindAppWidget(widget);
                    }
                }
            };
            if (postOnMainThread) {
                deferredBindRunnables.add(r);
            } else {
                modelNew.runOnMainThread(r, LauncherModelNew.MAIN_THREAD_BINDING_RUNNABLE);
            }
        }

        int customWidgetCount = customWidgets.size();
        Log.e("Bind workspace","customWidgets size"+customWidgetCount);
        for (int i = 0; i < customWidgetCount; i++) {
            final LauncherAppWidgetInfo widget = customWidgets.get(i);
            final Runnable r = new Runnable() {
                public void run() {
                    LauncherCallbacks callbacks = tryGetCallbacks(oldCallbacks);
                    if (callbacks != null) {
                        callbacks.bindCustomWidget(widget);
                    }
                }
            };
            if (postOnMainThread) {
                deferredBindRunnables.add(r);
            } else {
                modelNew.runOnMainThread(r, LauncherModelNew.MAIN_THREAD_BINDING_RUNNABLE);
            }
        }
    }

    /**
     * Copies the background collections, splits them into the current screen and the other
     * screens, and queues the binds: unbind, startBinding, screens, current-screen items,
     * onPageBoundSynchronously if needed, the other screens, then finishBindingItems. In a
     * synchronous bind the other screens and the finishing step go into mDeferredBindRunnables
     * instead of being posted.
     */
    private void bindWorkspace(int synchronizeBindPage, final boolean isUpgradePath) {
        // Every queued runnable compares the model's callback with this captured one through
        // tryGetCallbacks, so a change of UI cancels the rest of the bind.
        final LauncherCallbacks oldCallbacks = this.modelNew.getCallback();
        if (oldCallbacks == null) {
            logE("bindWorkspace :oldCallbacks is null returning");
            return;
        }
        logE("bindWorkspace :started" + synchronizeBindPage);
        final ArrayList<ItemInfo> workspaceItems = new ArrayList<>();
        final ArrayList<LauncherAppWidgetInfo> appWidgets = new ArrayList<>();
        final ArrayList<LauncherAppWidgetInfo> customWidgets = new ArrayList<>();
        final HashMap<Long, FolderInfo> folders = new HashMap<>();
        final HashMap<Long, ItemInfo> itemsIdMap = new HashMap<>();
        final ArrayList<Long> orderedScreenIds = new ArrayList<>();
        // Taken under sBgLock so a reload that runs at the same time cannot change the lists while
        // they are being split.
        synchronized (LauncherAppsLoader.sBgLock) {
            workspaceItems.addAll(LauncherAppsLoader.sBgWorkspaceItems);
            appWidgets.addAll(LauncherAppsLoader.sBgAppWidgets);
            folders.putAll(LauncherAppsLoader.sBgFolders);
            customWidgets.addAll(LauncherAppsLoader.sBgCustomAppWidgets);
            itemsIdMap.putAll(LauncherAppsLoader.sBgItemsIdMap);
            orderedScreenIds.addAll(LauncherAppsLoader.sBgWorkspaceScreens);
        }
        final boolean isLoadingSynchronously = synchronizeBindPage != PagedView.INVALID_RESTORE_PAGE;
        if (!isLoadingSynchronously) {
            // Without a requested page, the page currently shown is used. With screens [5, 7, 9]
            // and page 2, the current screen id is 9.
            synchronizeBindPage = oldCallbacks.getCurrentWorkspaceScreen();
        }
        // A page past the last screen, such as 3 with three screens, is reset to
        // INVALID_RESTORE_PAGE.
        if (synchronizeBindPage >= orderedScreenIds.size()) {
            synchronizeBindPage = PagedView.INVALID_RESTORE_PAGE;
        }
        final long currentScreenId = (synchronizeBindPage < 0) ? INVALID_SCREEN_ID : orderedScreenIds.get(synchronizeBindPage);
        logE("bindWorkspace :" + LauncherModelNew.mDeferredBindRunnables.size() + " index:" + synchronizeBindPage + " ID:" + currentScreenId + " " + isLoadingSynchronously);
        // Queued first so the old items are removed on the main thread before any binds posted
        // below.
        this.modelNew.unbindWorkspaceItemsOnMainThread();
        final ArrayList<ItemInfo> currentWorkspaceItems = new ArrayList<>();
        final ArrayList<ItemInfo> otherWorkspaceItems = new ArrayList<>();
        final ArrayList<LauncherAppWidgetInfo> currentAppWidgets = new ArrayList<>();
        final ArrayList<LauncherAppWidgetInfo> otherAppWidgets = new ArrayList<>();
        final ArrayList<LauncherAppWidgetInfo> currentCustomWidgets = new ArrayList<>();
        final ArrayList<LauncherAppWidgetInfo> otherCustomWidgets = new ArrayList<>();
        final HashMap<Long, FolderInfo> currentFolders = new HashMap<>();
        final HashMap<Long, FolderInfo> otherFolders = new HashMap<>();
        filterCurrentWorkspaceItems(currentScreenId, workspaceItems, currentWorkspaceItems, otherWorkspaceItems);
        filterCurrentAppWidgets(currentScreenId, appWidgets, currentAppWidgets, otherAppWidgets);
        filterCurrentCustomWidgets(currentScreenId, customWidgets, currentCustomWidgets, otherCustomWidgets);
        filterCurrentFolders(currentScreenId, itemsIdMap, folders, currentFolders, otherFolders);
        sortWorkspaceItemsSpatially(currentWorkspaceItems);
        sortWorkspaceItemsSpatially(otherWorkspaceItems);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                LauncherCallbacks callbacks = tryGetCallbacks(oldCallbacks);
                if (callbacks != null) {
                    callbacks.startBinding();
                    logE("startBinding :called");
                }
            }
        };
        this.modelNew.runOnMainThread(r, LauncherModelNew.MAIN_THREAD_BINDING_RUNNABLE);
        bindWorkspaceScreens(oldCallbacks, orderedScreenIds);
        bindWorkspaceItems(oldCallbacks, currentWorkspaceItems, currentAppWidgets, currentCustomWidgets, currentFolders, null);
        if (isLoadingSynchronously) {
            final int currentScreen = synchronizeBindPage;
            r = new Runnable() {
                @Override
                public void run() {
                    LauncherCallbacks callbacks = tryGetCallbacks(oldCallbacks);
                    if (callbacks != null && currentScreen != PagedView.INVALID_RESTORE_PAGE) {
                        callbacks.onPageBoundSynchronously(currentScreen);
                    }
                }
            };
            this.modelNew.runOnMainThread(r, LauncherModelNew.MAIN_THREAD_BINDING_RUNNABLE);
        }
        // An asynchronous bind defers nothing, so deferred runnables left from an earlier bind are
        // cleared.
        if (!isLoadingSynchronously) {
            synchronized (LauncherModelNew.mLock1) {
                LauncherModelNew.mDeferredBindRunnables.clear();
            }
        }
        bindWorkspaceItems(oldCallbacks, otherWorkspaceItems, otherAppWidgets, otherCustomWidgets, otherFolders, isLoadingSynchronously ? LauncherModelNew.mDeferredBindRunnables : null);
        r = () -> {
            LauncherCallbacks callbacks = tryGetCallbacks(oldCallbacks);
            if (callbacks != null) {
                logE("finishBindingItems :called");
                callbacks.finishBindingItems(isUpgradePath);
            } else {
                logE("finishBindingItems :skipped");
            }
            // Cleared even when the callbacks are gone, so isLoadingWorkspace does not stay true.
            mIsLoadingAndBindingWorkspace = false;
        };
        if (isLoadingSynchronously) {
            // Added after the other screens' runnables, so finishBindingItems runs after them when
            // the deferred list is run.
            LauncherModelNew.mDeferredBindRunnables.add(r);
            logE("mDeferredBindRunnables :DONE");
        } else {
            this.modelNew.runOnMainThread(r, LauncherModelNew.MAIN_THREAD_BINDING_RUNNABLE);
        }
    }

    /**
     * Loads the app list when it is not loaded or is empty, and otherwise only binds the existing
     * list. After a load, mAllAppsLoaded is true only when the list is not empty, so an empty
     * result is loaded again on the next run.
     */
    private void loadAndBindAllApps() {
        logE("loadAndBindAllApps - mAllAppsLoaded:" + this.modelNew.mAllAppsLoaded);
        if (!this.modelNew.mAllAppsLoaded || this.modelNew.mBgAllAppsList.data.isEmpty()) {
            this.loadAllApps();
            synchronized (LauncherAppsLoader.this) {
                // Checked under the loader's monitor, which stopLocked also uses, so a stopped
                // load does not mark the apps loaded.
                if (mStopped) {
                    logE("loadAndBindAllApps: mStopped");
                    return;
                }
                this.modelNew.mAllAppsLoaded = this.modelNew.mBgAllAppsList.size() > 0;
                logE("loadAndBindAllApps: mAllAppsLoaded=>" + this.modelNew.mAllAppsLoaded);
            }
        }
        else {
            this.onlyBindAllApps();
        }
    }

    /**
     * Binds the current app list to the UI without querying the package manager again. It does
     * nothing when there is no callback.
     */
    private void onlyBindAllApps() {
        final LauncherCallbacks oldCallbacks = this.modelNew.getCallback();
        if (oldCallbacks == null) {
            return;
        }
        logE("onlyBindAllApps:" + this.modelNew.mBgAllAppsList.data.size());
        // ArrayList.clone copies the list but not the AppInfo objects, so later changes to the
        // list do not reach the bound one.
        final ArrayList<AppInfo> list = (ArrayList<AppInfo>) this.modelNew.mBgAllAppsList.data.clone();
        
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final LauncherCallbacks callbacks = tryGetCallbacks(oldCallbacks);
                if (callbacks != null) {
                    callbacks.bindAllApplications(list);
                } else {
                	logE("Callback is null to BindAllApps");
                }
            }
        };
        // On any thread other than the worker thread, the bind runs right away on that thread; on
        // the worker thread it is posted to the main thread.
        if (LauncherModelNew.sWorkerThread.getThreadId() != Process.myTid()) {
            r.run();
        } else {
            this.modelNew.runOnMainThread(r);
        }
    }

    /**
     * Queries every MAIN/LAUNCHER activity, sorts them by label, fills mBgAllAppsList, seeds
     * folders once, and binds. With no callback nothing is loaded. With no activities the list is
     * left cleared and nothing is bound.
     */
    private void loadAllApps() {
        LauncherCallbacks callback = this.modelNew.getCallback();
        if (callback == null) {
        	logE("loadAllApps: callback is null");
            return;
        }
        logE("loadAllApps: callback Not null");

        try {
            final PackageManager packageManager = mContext.getPackageManager();
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Cleared before the query, so a failed or empty query leaves an empty list and
            // loadAndBindAllApps does not mark the apps loaded.
            this.modelNew.mBgAllAppsList.clear();
            List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);

            if (apps == null || apps.isEmpty()) {
                return;
            }

            Collections.sort(apps, new AppComparator.ShortcutNameComparator(packageManager, this.mLabelCache));
            final IconCache iconCache = this.modelNew.getIconCache();
            for (ResolveInfo app : apps) {
                AppInfo info = new AppInfo(packageManager, app, iconCache, this.mLabelCache);
                this.modelNew.mBgAllAppsList.add(info);
            }
        } catch (Exception ignored) {
        }

        logE("loadAllApps:" + this.modelNew.mBgAllAppsList.data.size());
        // The bind uses the list held in mBgAllAppsList.added at this point; a new list takes its
        // place so later additions are collected apart from it.
        ArrayList<AppInfo> added = this.modelNew.mBgAllAppsList.added;
        this.modelNew.mBgAllAppsList.added = new ArrayList<>();
        // loadFolder runs only while this preference is false, and it sets the preference to true,
        // so folders are seeded once.
        final boolean loaded = mContext.getSharedPreferences("smart_folder", Context.MODE_PRIVATE).getBoolean("folder_loaded_5", false);
        if (!loaded) {
            loadFolder();
        }
        this.modelNew.runOnMainThread(() -> {
            // Uses the callback captured at the start of this method, so a UI that replaced it
            // gets no bind from this load.
            final LauncherCallbacks callbacks = tryGetCallbacks(callback);
            if (callbacks != null) {
                callbacks.bindAllApplications(added);
            }
        });
    }

    /**
     * Sets the item's position, gives it a new id at once, and inserts it on the worker thread,
     * where it is also added to the background collections. Because the id is set before the
     * method returns, callers can use item.id right away, for example as the container of a
     * folder's contents.
     */
    public static void addItemToDatabase(Context context, final ItemInfo item, final long container, final long screenId, final int cellX, final int cellY, final boolean notify) {
        item.container = container;
        item.cellX = cellX;
        item.cellY = cellY;
        // We store hotseat items in canonical form which is this orientation invariant position
        // in the hotseat
        if (context instanceof Launcher && screenId < 0 &&
                container == LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
            // Applies only when the context is the Launcher and the given screen id is negative;
            // in every other case the screen id passed in is stored as it is.
            item.screenId = ((Launcher) context).getHotseat().getOrderInHotseat(cellX, cellY);
        } else {
            item.screenId = screenId;
        }

        final ContentValues values = new ContentValues();
        final ContentResolver cr = context.getContentResolver();
        item.onAddToDatabase(values);

        item.id = LauncherAppState.getLauncherProvider().generateNewItemId();
        values.put(LauncherSettings.Favorites._ID, item.id);
        item.updateValuesWithCoordinates(values, item.cellX, item.cellY);

        LauncherModelNew.runOnWorkerThread(() -> {
            // notify chooses between the content URI that notifies observers and the one that does
            // not.
            cr.insert(notify ? LauncherSettings.Favorites.CONTENT_URI : LauncherSettings.Favorites.CONTENT_URI_NO_NOTIFICATION, values);
            synchronized (LauncherAppsLoader.sBgLock) {
                // The new item is checked under sBgLock before it is stored, with a null stack
                // trace.
                LauncherModelNew.checkItemInfoLocked(item.id, item, null);
                sBgItemsIdMap.put(item.id, item);
                switch (item.itemType) {
                    // A folder is stored in sBgFolders and then also in sBgWorkspaceItems when it
                    // is on the desktop or in the hotseat. Shortcuts in other containers, such as
                    // folder contents, are only stored in the id map.
                    case LauncherSettings.Favorites.ITEM_TYPE_USER_FOLDER:
                        sBgFolders.put(item.id, (FolderInfo) item);
                        // fall through
                    case LauncherSettings.Favorites.ITEM_TYPE_APPLICATION:
                    case LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT:
                    case LauncherSettings.Favorites.ITEM_TYPE_ALL_APPS:
                    case LauncherSettings.Favorites.ITEM_TYPE_BOOSTER:
                        if (item.container == LauncherSettings.Favorites.CONTAINER_DESKTOP ||
                                item.container == LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
                            sBgWorkspaceItems.add(item);
                        }
                        break;
                    // Widgets are added to their list whatever their container is.
                    case LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET:
                        sBgAppWidgets.add((LauncherAppWidgetInfo) item);
                        break;
                    // custom clock widget
                    case LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_WIDGET:
                        sBgCustomAppWidgets.add((LauncherAppWidgetInfo) item);
                        break;
                }
            }
        });
    }

    /**
     * Records the caller's stack trace and the item's id now, then checks the item under sBgLock
     * on the worker thread. The id is read before posting, so a later change to item.id does not
     * affect the check.
     */
    public static void checkItemInfo(final ItemInfo item) {
        final StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        final long itemId = item.id;
        final Runnable r = new Runnable() {
            public void run() {
                synchronized (sBgLock) {
                    LauncherModelNew.checkItemInfoLocked(itemId, item, stackTrace);
                }
            }
        };
        LauncherModelNew.runOnWorkerThread(r);
    }

    /**
     * The body is empty, so every logE call in this class logs nothing; the direct Log.e calls
     * still log.
     */
    public static void logE(String msg) {
    }

}
