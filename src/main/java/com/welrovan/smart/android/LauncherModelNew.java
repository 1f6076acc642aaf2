/*
 * Keeps the launcher's in-memory app and workspace model in step with installs, removals, storage,
 * locale, country-code and date changes, and with writes to the favorites and workspace-screens
 * tables. Broadcasts reach onReceive, which maps each one to a PackageUpdatedTask, a full reload
 * or a calendar icon refresh. Database writes, loader runs and package tasks are posted to one
 * shared background thread, sWorker, so they run one at a time in post order. Results are handed
 * back through runOnMainThread and mHandler, and are bound only if the LauncherCallbacks captured
 * at the start is still the registered one. The static lists in LauncherAppsLoader are shared with
 * the loader and are read or changed only while holding LauncherAppsLoader.sBgLock.
 */
package com.welrovan.smart.android;

import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Pair;

import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.models.ItemInfoFilter;
import com.welrovan.smart.android.models.LauncherAppsLoader;
import com.welrovan.smart.android.models.LauncherCallbacks;
import com.welrovan.smart.android.models.tasks.CalenderIconChangeTask;
import com.welrovan.smart.android.models.tasks.OnlyActiveNotificationChangeTask;
import com.welrovan.smart.android.models.tasks.PackageUpdatedTask;
import com.welrovan.smart.android.search.provider.AppProvider;
import com.welrovan.smart.android.search.utils.DataHandler;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.ui.SettingsActivity;
import com.welrovan.smart.android.utils.NotificationData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class LauncherModelNew extends BroadcastReceiver {
    /**
     * Guards the static mDeferredBindRunnables list; startLoader and bindRemainingSynchronousPages
     * both hold it while they clear or drain the list.
     */
    public static final Object mLock1 = new Object();
    /**
     * Type tag given to mHandler.post for deferred bind runnables, so
     * unbindItemInfosAndClearQueuedBindRunnables can cancel just those and leave other queued
     * main-thread work in place.
     */
    public static final int MAIN_THREAD_BINDING_RUNNABLE = 1;
    public static final boolean UPGRADE_USE_MORE_APPS_FOLDER = false;
    // Indicates whether the current model data is valid or not.
    public boolean mWorkspaceLoaded;
    /**
     * Cleared together with mWorkspaceLoaded by resetLoadedState; startLoader takes its
     * single-page synchronous path only when both flags are true.
     */
    public boolean mAllAppsLoaded;
    //Sorted list of all apps.
    public AllAppsList mBgAllAppsList;
    // Bind runnables deferred until the remaining pages are bound.
    public static final ArrayList<Runnable> mDeferredBindRunnables = new ArrayList<Runnable>();
    /**
     * Read once at construction; it decides whether an external-apps-available broadcast triggers
     * a full reload and whether queueIconToBeChecked records anything.
     */
    public final boolean mAppsCanBeOnRemoveableStorage;
    // Set while flushWorkerThread() waits for the worker thread.
    public volatile boolean mFlushingWorkerThread;
    public static final int LOADER_FLAG_NONE = 0;
    /**
     * The most recent loader; startLoader replaces it, and it is read or replaced under mLock.
     */
    public LauncherAppsLoader mLoaderTask;
    private final LauncherAppState mApp;
    private final IconCache mIconCache;
    private final CalenderIconChangeTask mCalenderIconTask;
    private Bitmap mDefaultIcon;
    /**
     * Held weakly so the model does not keep a finished launcher alive; posted bind runnables
     * compare it by identity with the callbacks captured earlier and drop their results when it
     * has changed.
     */
    private WeakReference<LauncherCallbacks> mCallbacks;
    /**
     * Mobile country code seen at the last configuration broadcast; onReceive forces a reload only
     * when a new value differs from this one.
     */
    protected int mPreviousConfigMcc;
    /**
     * Guards changes to mCallbacks and mLoaderTask, and the loaded flags in resetLoadedState.
     */
    public static final Object mLock = new Object();
    public static final boolean LOGD = false;
    private static final int ITEMS_CHUNK = 6;
    private static final long INVALID_SCREEN_ID = -1L;
    public static final String ACTION_DATE_CHANGED = "com.welrovan.smart.android.action.DATE_CHANGED";
    /**
     * The single background thread behind sWorker; the loader, package tasks, notification tasks
     * and database writes all queue here, so they never run at the same time.
     */
    public static final HandlerThread sWorkerThread = new HandlerThread("launcher-loader");

    static {
        // Started here, between the two field initializers, because sWorker below needs the
        // thread's looper, and a HandlerThread that has not been started gives no looper; moving
        // sWorker above this block would break it.
        sWorkerThread.start();
    }

    /**
     * Posts runnables to the worker thread's looper; runOnWorkerThread uses it only when the
     * caller is on another thread.
     */
    private final static Handler sWorker = new Handler(sWorkerThread.getLooper());
    /**
     * Main-thread queue for bind results; runOnMainThread, runIdle, flush and the cancel by type
     * in unbindItemInfosAndClearQueuedBindRunnables all go through it.
     */
    private final DeferredHandler mHandler = new DeferredHandler();

    /**
     * Records the current country code, so the first configuration broadcast reloads only if the
     * code has changed since the model was built.
     */
    LauncherModelNew(LauncherAppState app, IconCache iconCache, AppFilter appFilter) {
        final Context context = app.getContext();
        mAppsCanBeOnRemoveableStorage = Environment.isExternalStorageRemovable();
        mApp = app;
        mBgAllAppsList = new AllAppsList(iconCache, appFilter);
        mIconCache = iconCache;
        final Configuration configuration = context.getResources().getConfiguration();
        // Built once so the date-change branch of onReceive can remove this same instance from the
        // worker queue before posting it again.
        mCalenderIconTask = new CalenderIconChangeTask(this);
        mPreviousConfigMcc = configuration.mcc;
    }

    public IconCache getIconCache() {
        return mIconCache;
    }

    public LauncherAppState getApp() {
        return mApp;
    }

    /**
     * Replaces the callbacks when none were set or when a non-null one is given; a null argument
     * leaves an existing registration in place, while the very first call stores even a null.
     */
    public void initialize(LauncherCallbacks callbacks) {
        synchronized (mLock) {
            if (mCallbacks == null || callbacks != null) {
                mCallbacks = new WeakReference<LauncherCallbacks>(callbacks);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        final String ACTION_PACKAGE_CHANGED = Intent.ACTION_PACKAGE_CHANGED;
        final String ACTION_PACKAGE_REMOVED = Intent.ACTION_PACKAGE_REMOVED;
        final String ACTION_PACKAGE_ADDED = Intent.ACTION_PACKAGE_ADDED;

        if (ACTION_PACKAGE_CHANGED.equals(action)
                || ACTION_PACKAGE_REMOVED.equals(action)
                || ACTION_PACKAGE_ADDED.equals(action)) {

            // The package name is the scheme-specific part of the data URI, so data
            // "package:com.example" gives "com.example".
            String packageName = intent.getData().getSchemeSpecificPart();
            final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

            // Stays OP_NONE for a removal that is part of a replace, so nothing is queued and the
            // search provider is not reloaded for that broadcast.
            int op = PackageUpdatedTask.OP_NONE;

            if (packageName == null || packageName.isEmpty()) {
                // they sent us a bad intent
                return;
            }

            if (ACTION_PACKAGE_CHANGED.equals(action)) {
                op = PackageUpdatedTask.OP_UPDATE;
            } else if (ACTION_PACKAGE_REMOVED.equals(action)) {
                // On a replace the later added broadcast carries EXTRA_REPLACING and becomes
                // OP_UPDATE, so only a real uninstall removes the app and clears it from the
                // DataHandler excluded list.
                if (!replacing) {
                    op = PackageUpdatedTask.OP_REMOVE;

                    final DataHandler dh = DataHandler.get(context);
                    dh.removeFromExcluded(packageName);
                }
            } else {
                if (!replacing) {
                    op = PackageUpdatedTask.OP_ADD;
                } else {
                    op = PackageUpdatedTask.OP_UPDATE;
                }

                // An added or replaced package with no launch activity returns here, before any
                // task is queued, so only launchable packages reach the model and search history.
                final PackageManager pm = context.getPackageManager();
                final Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
                if (launchIntent == null) return;
                final String className = launchIntent.getComponent().getClassName();

                if (className != null && !replacing) {
                    final String componentPackageName = "app://" + packageName + "/" + className;
                    DataHandler.get(context).addToHistory(componentPackageName);
                }
            }

            if (op != PackageUpdatedTask.OP_NONE) {
                // Uninstalling the package stored as the only icon pack also resets the theme to
                // its default, before the removal task is queued.
                if (op == PackageUpdatedTask.OP_REMOVE) {
                    AppSettings settings = AppSettings.get();
                    if (packageName.equals(settings.getIconPackOnly())) {
                        ThemeHelper.resetToDefault(context);
                    }
                }
                // The task runs later on the worker thread; the single package is wrapped in a
                // one-element array because the task takes a list of packages.
                enqueuePackageUpdated(new PackageUpdatedTask(this, op, new String[]{packageName}));

                // Reload the search app provider as well
                AppProvider ap = DataHandler.get(context).getAppProvider();
                // The search app provider reloads right away on the receiving thread, while the
                // model update above waits in the worker queue.
                if (ap != null) {
                    ap.reload();
                }
            }

        } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {

            // First, schedule to add these apps back in.
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            String[] packages = intent
                    .getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);

            // A broadcast without the changed-package list is ignored.
            if (packages == null) return;

            // Then, rebind everything.
            if (!replacing) {
                // The apps are queued as additions first; the full reload after it is started only
                // when apps can live on removable storage.
                enqueuePackageUpdated(new PackageUpdatedTask(this,
                        PackageUpdatedTask.OP_ADD, packages));
                if (mAppsCanBeOnRemoveableStorage) {
                    // Only rebind if we support removable storage.
                    startLoaderFromBackground();
                }
            } else {
                // Packages coming back as part of a replace are updated in place rather than
                // added.
                enqueuePackageUpdated(new PackageUpdatedTask(this,
                        PackageUpdatedTask.OP_UPDATE, packages));
            }
        } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
            // A replace makes the packages unavailable only briefly, so nothing is queued;
            // otherwise they are marked OP_UNAVAILABLE, not removed.
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

            // If we are replacing then just update the packages in the list
            if (!replacing) {
                String[] packages = intent
                        .getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                if (packages == null) return;

                enqueuePackageUpdated(new PackageUpdatedTask(this,
                        PackageUpdatedTask.OP_UNAVAILABLE, packages));
            }

        } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {

            // A locale change alters labels, so both loaded flags are cleared and a fresh load is
            // started.
            forceReload();
        } else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {

            // Reload when the mobile country code has changed.
            final Configuration configuration = context.getResources().getConfiguration();
            // A country-code change forces a reload; the stored code is then updated whether or
            // not a reload happened.
            if (mPreviousConfigMcc != configuration.mcc) {
                forceReload();
            }

            // Update previousConfig
            mPreviousConfigMcc = configuration.mcc;

        } else if (ACTION_DATE_CHANGED.equals(action)) {
            // Removing before posting leaves at most one pending calendar update however many date
            // broadcasts arrive before the worker gets to it.
            sWorker.removeCallbacks(mCalenderIconTask);
            sWorker.post(mCalenderIconTask);
        }
    }

    /**
     * Clears both loaded flags and then starts a loader unless the launcher has deferred loading
     * until it resumes.
     */
    void forceReload() {
        resetLoadedState(true, true);

        startLoaderFromBackground();
    }

    /**
     * Any running loader is told to stop and the flags are cleared under mLock, the lock
     * startLoader also holds, so the next startLoader sees them false and posts a full load.
     */
    public void resetLoadedState(boolean resetAllAppsLoaded, boolean resetWorkspaceLoaded) {
        synchronized (mLock) {
            // Stop any existing loaders first
            stopLoaderLocked();
            if (resetAllAppsLoaded) mAllAppsLoaded = false;
            if (resetWorkspaceLoaded) mWorkspaceLoaded = false;
        }
    }

    /**
     * Starts the loader unless the launcher defers loading until it resumes.
     */
    public void startLoaderFromBackground() {
        // Nothing happens when no callbacks are registered; when setLoadOnResume returns true the
        // launcher loads later itself, so no loader starts here.
        LauncherCallbacks callbacks = mCallbacks != null ? mCallbacks.get() : null;
        if (callbacks != null) {
            // Only actually run the loader if they're not paused.
            if (!callbacks.setLoadOnResume()) {
                startLoader(false, PagedView.INVALID_RESTORE_PAGE);
            }
        }
    }

    /**
     * @return whether the stopped loader was launching.
     */
    private boolean stopLoaderLocked() {
        // Returns the stopped task's launching state; startLoader ORs it into the new task so a
        // restarted load keeps the launching flag.
        boolean isLaunching = false;
        LauncherAppsLoader oldTask = mLoaderTask;
        if (oldTask != null) {
            isLaunching = oldTask.isLaunching();
            oldTask.stopLocked();
        }
        return isLaunching;
    }

    /**
     * Logs the request and delegates with LOADER_FLAG_NONE.
     */
    public void startLoader(boolean isLaunching, int synchronousBindPage) {
        LauncherAppsLoader.logE("startLoader=> isLaunching:" + isLaunching + " synchronousBindPage:" + synchronousBindPage);
        startLoader(isLaunching, synchronousBindPage, LOADER_FLAG_NONE);
    }

    public void startLoader(boolean isLaunching, int synchronousBindPage, int loadFlags) {
        synchronized (mLock1) {
            // Deferred page binds from an earlier load are dropped first, so none of them bind
            // after the new load begins.
            mDeferredBindRunnables.clear();
        }

        synchronized (mLock) {
            // Don't bother to start the thread if we know it's not going to do anything
            if (mCallbacks != null && mCallbacks.get() != null) {
                // If there is already one running, tell it to stop.
                isLaunching = isLaunching || stopLoaderLocked();
                // The previous loader has already been stopped and its launching state merged; the
                // new task replaces it under mLock.
                mLoaderTask = new LauncherAppsLoader(mApp.getContext(), this,
                        isLaunching, loadFlags);
                // INVALID_RESTORE_PAGE requests a full load instead of binding a single page
                if (synchronousBindPage != PagedView.INVALID_RESTORE_PAGE && mAllAppsLoaded && mWorkspaceLoaded) {

                    // A specific page bound synchronously needs both data sets already loaded;
                    // INVALID_RESTORE_PAGE, or either flag false, falls through to a full
                    // background load.
                    mLoaderTask.runBindSynchronousPage(synchronousBindPage);
                } else {
                    // The worker thread is set to normal priority before the full load is queued.
                    sWorkerThread.setPriority(Thread.NORM_PRIORITY);
                    sWorker.post(mLoaderTask);
                }
            }
        }
    }

    /**
     * Moves every deferred runnable to the main queue tagged MAIN_THREAD_BINDING_RUNNABLE, so it
     * can still be cancelled, then empties the list; any exception is swallowed and the list is
     * left as it was.
     */
    void bindRemainingSynchronousPages() {
        // Post the remaining side pages to be loaded
        synchronized (mLock1) {
            try {
                if (!mDeferredBindRunnables.isEmpty()) {
                    for (final Runnable r : mDeferredBindRunnables) {
                        mHandler.post(r, MAIN_THREAD_BINDING_RUNNABLE);
                    }
                    mDeferredBindRunnables.clear();
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Stops the loader thread
     */
    public void stopLoader() {
        // Stops the current loader under mLock; mLoaderTask stays set, so isLoadingWorkspace still
        // asks it.
        synchronized (mLock) {
            if (mLoaderTask != null) {
                mLoaderTask.stopLocked();
            }
        }
    }

    /**
     * Tasks run on the worker thread in the order they are queued, after any loader or database
     * work posted earlier.
     */
    void enqueuePackageUpdated(PackageUpdatedTask task) {
        sWorker.post(task);
    }

    /**
     * Collects model items whose component belongs to package pn, scanning every entry of
     * sBgItemsIdMap through ModelUtils.filterItemInfos.
     */
    public ArrayList<ItemInfo> getItemInfoForPackageName(final String pn) {
        ItemInfoFilter filter = new ItemInfoFilter() {
            @Override
            public boolean filterItem(ItemInfo parent, ItemInfo info,
                                      ComponentName cn) {
                return cn.getPackageName().equals(pn);
            }
        };

        return ModelUtils.filterItemInfos(LauncherAppsLoader.sBgItemsIdMap.values(), filter);
    }

    /**
     * Same scan as getItemInfoForPackageName, but an item matches only when its whole
     * ComponentName equals cname.
     */
    public ArrayList<ItemInfo> getItemInfoForComponentName(final ComponentName cname) {
        ItemInfoFilter filter = new ItemInfoFilter() {
            @Override
            public boolean filterItem(ItemInfo parent, ItemInfo info,
                                      ComponentName cn) {
                return cn.equals(cname);
            }
        };

        return ModelUtils.filterItemInfos(LauncherAppsLoader.sBgItemsIdMap.values(), filter);
    }

    /**
     * Null when initialize was never called or the launcher object has been collected.
     */
    public LauncherCallbacks getCallback() {
        return mCallbacks != null ? mCallbacks.get() : null;
    }

    /**
     * Adds the given apps to free workspace cells and binds them.
     */
    public void addAndBindAddedWorkspaceApps(final Context context,
                                             final ArrayList<ItemInfo> workspaceApps) {
        // Callbacks are captured on the calling thread; the main-thread bind later runs only if
        // the same object is still registered.
        LauncherCallbacks callbacks = mCallbacks != null ? mCallbacks.get() : null;
        if (workspaceApps == null) {
            return;
        }
        if (workspaceApps.isEmpty()) {
            return;
        }

        final LauncherCallbacks boundCallbacks = callbacks;
        // The placement work runs on the worker thread, or inline when the caller is already on
        // it.
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ItemInfo> addedShortcutsFinal = new ArrayList<ItemInfo>();
                final ArrayList<Long> newScreens = new ArrayList<Long>();
                // Get the list of workspace screens.
                final ArrayList<AppInfo> updatedAppsList = new ArrayList<AppInfo>();
                final ArrayList<Long> workspaceScreens = new ArrayList<Long>();
                // Screen ids come back keyed by rank in a TreeMap, so iterating its keys gives
                // them in ascending rank order; null ids are skipped.
                TreeMap<Integer, Long> orderedScreens = ModelUtils.loadWorkspaceScreensDb(context);
                for (Integer i : orderedScreens.keySet()) {
                    final Long screenId = orderedScreens.get(i);
                    if (screenId != null) {
                        workspaceScreens.add(screenId);
                    }
                }
                // sBgLock is held across the whole batch, so each item's spot and database row are
                // worked out while no other holder of the lock changes the shared lists.
                synchronized (LauncherAppsLoader.sBgLock) {
                    for (ItemInfo item : workspaceApps) {
                        String title = item.title.toString();
                        Intent intent = item.getIntent();

                        // Short-circuit this logic if the icon exists somewhere on the workspace
                        if (ModelUtils.shortcutExists(context, title, intent)) {
                            if (item instanceof AppInfo && ModelUtils.appWasRestored(context, intent)) {
                                updatedAppsList.add((AppInfo) item);
                            }
                            continue;
                        }

                        // The flag is 1 when at least one screen exists and 0 otherwise, and is
                        // passed to findNextAvailableIconSpace as an int.
                        boolean findEmptyCellRequired = false;
                        if (!workspaceScreens.isEmpty()) {
                            findEmptyCellRequired = true;
                        }

                        // Check the workspace to see if there is a spot for the item
                        Pair<Long, int[]> findSpot = ModelUtils.findNextAvailableIconSpace(context, title, intent, findEmptyCellRequired ? 1 : 0, workspaceScreens);
                        if (findSpot == null) {
                            // Add screens if there is no free spot
                            final LauncherProvider provider = LauncherAppState.getLauncherProvider();
                            // Example: no screens gives max(1, 0 + 1 - 0) = 1; with screens the
                            // flag is 1, so max(1, 2 - size) is again 1, since size is at least 1;
                            // one new screen is added either way.
                            final int numExtraScreens = Math.max(1, (findEmptyCellRequired ? 1 : 0) + 1 - workspaceScreens.size());
                            for (int i = numExtraScreens; i > 0; --i) {
                                final long id = provider.generateNewScreenId();
                                // New ids go into workspaceScreens for the retry and the later
                                // order write, and into newScreens so bindAppsAdded can create the
                                // pages.
                                workspaceScreens.add(id);
                                newScreens.add(id);
                            }
                            findSpot = ModelUtils.findNextAvailableIconSpace(context, title, intent, findEmptyCellRequired ? 1 : 0, workspaceScreens);
                        }

                        // An item that still has no spot after adding a screen is skipped without
                        // a database row.
                        if (findSpot == null) {
                            continue;
                        }

                        // Shortcuts are placed as they are and apps are turned into shortcuts; any
                        // other item type is skipped.
                        ShortcutInfo shortcut = null;
                        if (item instanceof ShortcutInfo) {
                            shortcut = (ShortcutInfo) item;
                        } else if (item instanceof AppInfo) {
                            shortcut = ((AppInfo) item).makeShortcut();
                        } else {
                            continue;
                        }

                        // Add the shortcut to the db
                        LauncherAppsLoader.addItemToDatabase(context, shortcut,
                                LauncherSettings.Favorites.CONTAINER_DESKTOP,
                                findSpot.first, findSpot.second[0], findSpot.second[1], false);
                        // Save the ShortcutInfo for binding in the workspace
                        addedShortcutsFinal.add(shortcut);
                    }
                }

                // Update the workspace screens
                updateWorkspaceScreenOrder(context, "addAndBindAddedWorkspaceApps", workspaceScreens);

                // The main-thread bind is posted only when at least one shortcut was added; the
                // screen order has already been written either way.
                if (!addedShortcutsFinal.isEmpty()) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            LauncherCallbacks currentCallbacks =
                                    mCallbacks != null ? mCallbacks.get() : null;
                            // Results are bound only if the launcher that asked for them is still
                            // the registered one.
                            if (currentCallbacks != null && boundCallbacks == currentCallbacks) {
                                ArrayList<ItemInfo> addAnimated = new ArrayList<ItemInfo>();
                                ArrayList<ItemInfo> addNotAnimated = new ArrayList<ItemInfo>();
                                if (!addedShortcutsFinal.isEmpty()) {
                                    // Items on the last added item's screen animate in and the
                                    // rest do not; for items on screens 5, 5 and 9 the last screen
                                    // is 9, so only the third animates.
                                    ItemInfo info = addedShortcutsFinal.get(addedShortcutsFinal.size() - 1);
                                    final long lastScreenId = info.screenId;
                                    for (ItemInfo i : addedShortcutsFinal) {
                                        if (i.screenId == lastScreenId) {
                                            addAnimated.add(i);
                                        } else {
                                            addNotAnimated.add(i);
                                        }
                                    }
                                }
                                // We add the items without animation on non-visible pages, and with
                                // animations on the new page (which we will try and snap to).
                                boundCallbacks.bindAppsAdded(newScreens, addNotAnimated, addAnimated, null);

                                // Restored apps
                                if (!updatedAppsList.isEmpty()) {
                                    // Restored apps already on the workspace are refreshed in the
                                    // same main-thread pass.
                                    boundCallbacks.bindAppsUpdated(updatedAppsList);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * @return a copy of the default activity icon bitmap.
     */
    public Bitmap getFallbackIcon() {
        // The default icon is built from the icon cache's full-resolution default activity icon
        // the first time it is needed and kept afterwards.
        if (mDefaultIcon == null) {
            final Context context = LauncherAppState.getInstance().getContext();
            mDefaultIcon = Utilities.createIconBitmap(
                    mIconCache.getFullResDefaultActivityIcon(),  context);
        }
        // Callers get Bitmap.createBitmap of the cached bitmap instead of the cached field itself.
        return Bitmap.createBitmap(mDefaultIcon);
    }

    public void updateNotifications(List<NotificationData> data) {
        // Notification changes are processed on the worker thread, after work already queued
        // there.
        sWorker.post(new OnlyActiveNotificationChangeTask(data, this));
    }

    public void updateNotification(NotificationData data) {
        // A single notification goes through the same task, wrapped in a one-element list.
        sWorker.post(new OnlyActiveNotificationChangeTask(Collections.singletonList(data), this));
    }


    /**
     * Binds the given apps as added to all apps, updating restored ones first.
     */
    public void addAppsToAllApps(final Context ctx, final ArrayList<AppInfo> allAppsApps) {
        // A null or empty list returns early; the callbacks are captured first, for the identity
        // check at bind time.
        final LauncherCallbacks callbacks = mCallbacks != null ? mCallbacks.get() : null;
        if (allAppsApps == null) {
            return;
        }
        if (allAppsApps.isEmpty()) {
            return;
        }
        final ArrayList<AppInfo> restored = new ArrayList<AppInfo>();
        // Restored apps are found on the calling thread, before anything is posted.
        for (AppInfo info : allAppsApps) {
            if (ModelUtils.appWasRestored(ctx, info.getIntent())) {
                restored.add(info);
            }
        }

        final LauncherCallbacks boundCallbacks = callbacks;
        // Going through the worker before the main thread puts the bind behind work already queued
        // on the worker, since runOnMainThread called from the worker posts to mHandler.
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        LauncherCallbacks currentCallbacks = mCallbacks != null ? mCallbacks.get() : null;
                        if (boundCallbacks == currentCallbacks && currentCallbacks != null) {

                            if (!restored.isEmpty()) {
                                for (AppInfo info : restored) {
                                    Intent intent = info.getIntent();
                                    if (intent != null) {
                                        // Preloaded icons of restored components are dropped
                                        // before bindAppsUpdated, so the update uses freshly
                                        // cached icons.
                                        mIconCache.deletePreloadedIcon(intent.getComponent());
                                    }
                                }
                                boundCallbacks.bindAppsUpdated(restored);
                            }

                            // Only the fourth argument is set, so these apps are bound as all-apps
                            // entries with no new screens or workspace items.
                            boundCallbacks.bindAppsAdded(null, null, null, allAppsApps);
                        }
                    }
                });
            }
        });
    }

    /**
     * Same as the two-argument form with type 0.
     */
    public void runOnMainThread(Runnable r) {
        runOnMainThread(r, 0);
    }

    /**
     * Queues work on mHandler's idle path.
     */
    public void runIdle(Runnable r) {
        mHandler.postIdle(r);
    }

    /**
     * Flushes mHandler.
     */
    public void flush() {
        mHandler.flush();
    }

    /**
     * On the worker thread the runnable is posted to mHandler; on any other thread it runs at once
     * on that thread.
     */
    public void runOnMainThread(Runnable r, int type) {
        if (sWorkerThread.getThreadId() == Process.myTid()) {
            // If we are on the worker thread, post onto the main handler
            mHandler.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Running inline on the worker avoids queuing work behind itself; from any other thread it is
     * posted to sWorker.
     */
    public static void runOnWorkerThread(Runnable r) {
        if (sWorkerThread.getThreadId() == Process.myTid()) {
            // If we are on the worker thread, run the runnable immediately
            r.run();
        } else {
            sWorker.post(r);
        }
    }

    public static Looper getWorkerLooper() {
        return sWorkerThread.getLooper();
    }

    public static void checkItemInfoLocked(
            final long itemId, final ItemInfo item, StackTraceElement[] stackTrace) {
        ItemInfo modelItem = LauncherAppsLoader.sBgItemsIdMap.get(itemId);
        if (modelItem != null && item != modelItem) {
            // check all the data is consistent
            if (modelItem instanceof ShortcutInfo && item instanceof ShortcutInfo) {
                ShortcutInfo modelShortcut = (ShortcutInfo) modelItem;
                ShortcutInfo shortcut = (ShortcutInfo) item;
                try {
                    if (modelShortcut.title.toString().equals(shortcut.title.toString()) &&
                            modelShortcut.intent.filterEquals(shortcut.intent) &&
                            modelShortcut.id == shortcut.id &&
                            modelShortcut.itemType == shortcut.itemType &&
                            modelShortcut.container == shortcut.container &&
                            modelShortcut.screenId == shortcut.screenId &&
                            modelShortcut.cellX == shortcut.cellX &&
                            modelShortcut.cellY == shortcut.cellY &&
                            modelShortcut.spanX == shortcut.spanX &&
                            modelShortcut.spanY == shortcut.spanY &&
                            ((modelShortcut.dropPos == null && shortcut.dropPos == null) ||
                                    (modelShortcut.dropPos != null &&
                                            shortcut.dropPos != null &&
                                            modelShortcut.dropPos[0] == shortcut.dropPos[0] &&
                                            modelShortcut.dropPos[1] == shortcut.dropPos[1]))) {
                        // For all intents and purposes, this is the same object
                        return;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Rebuilds the settings activity's app entry with a badge value on the worker thread, then
     * binds it as updated on the main thread.
     */
    public void updateSettingBadge(boolean show) {
        try {
            final Context appContext = mApp.getContext();
            // With no registered launcher there is nothing to bind, so the method logs and
            // returns.
            final LauncherCallbacks callback = getCallback();
            if (callback == null) {
                LauncherAppsLoader.logE("updateSettingBadge=> Null Callback");
                return;
            }
            sWorker.post(() -> {
                try {
                    final ComponentName activityName = new ComponentName(appContext, SettingsActivity.class);
                    ArrayList<AppInfo> changedApps = new ArrayList<>();
                    AppInfo info = new AppInfo(appContext.getPackageManager(), activityName);
                    // The cached icon is removed first so getTitleAndIcon below rebuilds it
                    // instead of reusing the old one.
                    mIconCache.removeIcon(info.componentName);
                    ResolveInfo resolved = null;
                    try {
                        final PackageInfo pkgInfo = appContext.getPackageManager().getPackageInfo(
                                activityName.getPackageName(), 0);
                        resolved = appContext.getPackageManager().resolveActivity(info.getIntent(),
                                AppInfo.initFlags(pkgInfo));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        mIconCache.getTitleAndIcon(info);
                    }
                    // The badge value is -2 when shown and 0 when hidden.
                    if (show) info.unreadNum = -2;
                    else info.unreadNum = 0;
                    mIconCache.getTitleAndIcon(info, resolved, null);
                        changedApps.add(info);
                        LauncherAppsLoader.logE("updateSettingBadge=> Changed badge " + show +" "+ info.unreadNum);
                    mHandler.post(() -> {
                        LauncherCallbacks currentCallback = getCallback();
                        // As elsewhere, the update is bound only if the callbacks captured at the
                        // start are still registered.
                        if (currentCallback != null && callback == currentCallback) {
                            LauncherAppsLoader.logE("UnreadNumberChangeTask:Settings"+changedApps.size());
                            callback.bindAppsUpdated(changedApps);
                        }
                    });
                }catch (Exception e){e.printStackTrace();}
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The update is written on the worker thread and the in-memory lists are adjusted afterwards;
     * callingFunction is not read.
     */
    static void updateItemInDatabaseHelper(Context context, final ContentValues values,
                                           final ItemInfo item, final String callingFunction) {
        final long itemId = item.id;
        final Uri uri = LauncherSettings.Favorites.getContentUri(itemId, false);
        final ContentResolver cr = context.getContentResolver();

        // The stack is captured here, on the calling thread, because inside the runnable it would
        // only show the worker's own stack.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        final Runnable r = new Runnable() {
            public void run() {
                // The row is written before updateItemArrays takes sBgLock, so the database call
                // never runs while holding the lock.
                cr.update(uri, values, null, null);
                updateItemArrays(item, itemId, stackTrace);
            }
        };
        runOnWorkerThread(r);
    }

    /**
     * items and valuesList are matched by index, so valuesList needs at least items.size()
     * entries.
     */
    static void updateItemsInDatabaseHelper(Context context, final ArrayList<ContentValues> valuesList,
                                            final ArrayList<ItemInfo> items, final String callingFunction) {
        final ContentResolver cr = context.getContentResolver();

        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        final Runnable r = new Runnable() {
            public void run() {
                ArrayList<ContentProviderOperation> ops =
                        new ArrayList<ContentProviderOperation>();
                int count = items.size();
                for (int i = 0; i < count; i++) {
                    ItemInfo item = items.get(i);
                    final long itemId = item.id;
                    final Uri uri = LauncherSettings.Favorites.getContentUri(itemId, false);
                    ContentValues values = valuesList.get(i);

                    ops.add(ContentProviderOperation.newUpdate(uri).withValues(values).build());
                    // Each item's in-memory list membership is updated as its operation is built;
                    // all the rows are written later in one batch.
                    updateItemArrays(item, itemId, stackTrace);
                }
                try {
                    // A failing batch is printed and not rethrown.
                    cr.applyBatch(LauncherSettings.AUTHORITY, ops);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        runOnWorkerThread(r);
    }

    /**
     * Puts the model's copy of an item into sBgWorkspaceItems when it sits on the desktop or
     * hotseat with a listed type, and otherwise removes it.
     */
    public static void updateItemArrays(ItemInfo item, long itemId, StackTraceElement[] stackTrace) {
        // Lock on mBgLock *after* the db operation
        synchronized (LauncherAppsLoader.sBgLock) {
            checkItemInfoLocked(itemId, item, stackTrace);

            // Membership uses the instance stored in sBgItemsIdMap, not the passed item, so the
            // lists hold the model's own objects.
            ItemInfo modelItem = LauncherAppsLoader.sBgItemsIdMap.get(itemId);

            if (modelItem != null && (modelItem.container == LauncherSettings.Favorites.CONTAINER_DESKTOP ||
                    modelItem.container == LauncherSettings.Favorites.CONTAINER_HOTSEAT)) {
                switch (modelItem.itemType) {
                    case LauncherSettings.Favorites.ITEM_TYPE_APPLICATION:
                    case LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT:
                    case LauncherSettings.Favorites.ITEM_TYPE_FOLDER:
                    case LauncherSettings.Favorites.ITEM_TYPE_ALL_APPS:
                    case LauncherSettings.Favorites.ITEM_TYPE_BOOSTER:
                        // The contains check keeps the list free of duplicates when the same item
                        // is updated more than once.
                        if (!LauncherAppsLoader.sBgWorkspaceItems.contains(modelItem)) {
                            LauncherAppsLoader.sBgWorkspaceItems.add(modelItem);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Items moved into a folder or another container leave the workspace list.
                LauncherAppsLoader.sBgWorkspaceItems.remove(modelItem);
            }
        }
    }

    /**
     * Blocks the caller until every task queued on the worker before this call has run, with
     * mFlushingWorkerThread true while it waits.
     */
    public void flushWorkerThread() {
        mFlushingWorkerThread = true;
        Runnable waiter = new Runnable() {
            public void run() {
                synchronized (this) {
                    notifyAll();
                    mFlushingWorkerThread = false;
                }
            }
        };

        // The waiter's monitor is held while posting, so the worker cannot enter its synchronized
        // block and call notifyAll until wait below releases the monitor.
        synchronized (waiter) {
            runOnWorkerThread(waiter);
            if (mLoaderTask != null) {
                synchronized (mLoaderTask) {
                    // The loader task's monitor is notified as well.
                    mLoaderTask.notify();
                }
            }

            boolean success = false;
            // wait is retried after an interrupt, so the method returns only after being notified.
            while (!success) {
                try {
                    waiter.wait();
                    success = true;
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Rewrites the workspace-screens table in the given order on the worker thread; for screens 3,
     * -1 and 7 it stores 3 at rank 0 and 7 at rank 1, and the max screen id becomes 7.
     */
    public void updateWorkspaceScreenOrder(Context context, String source,
                                           final ArrayList<Long> screens) {
        // Copied so the caller may go on changing its list, and the worker writes the order as it
        // was at this call.
        final ArrayList<Long> screensCopy = new ArrayList<Long>(screens);
        final ContentResolver cr = context.getContentResolver();
        final Uri uri = LauncherSettings.WorkspaceScreens.CONTENT_URI;

        // Remove any negative screen ids -- these aren't persisted
        Iterator<Long> iter = screensCopy.iterator();
        while (iter.hasNext()) {
            long id = iter.next();
            // Negative ids are dropped before writing.
            if (id < 0) {
                iter.remove();
            }
        }

        Runnable rewriteScreens=new Runnable() {
            public void run() {
                // Clear the table
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                // The whole table is cleared first, then each screen is inserted with its position
                // as rank, all in one batch.
                operations.add(ContentProviderOperation.newDelete(uri).build());

                // An empty list is refilled from the screens used by favorites, so the table is
                // not left empty.
                if (screensCopy.size() == 0) {
                    screensCopy.addAll(ModelUtils.loadWorkspaceScreensDbByFav(context));
                }

                int count = screensCopy.size();
                for (int i = 0; i < count; i++) {
                    ContentValues values = new ContentValues();
                    long screenId = screensCopy.get(i);
                    values.put(LauncherSettings.WorkspaceScreens._ID, screenId);
                    values.put(LauncherSettings.WorkspaceScreens.SCREEN_RANK, i);
                    operations.add(ContentProviderOperation.newInsert(uri)
                            .withValues(values).build());
                }

                try {
                    cr.applyBatch(LauncherSettings.AUTHORITY, operations);
                } catch (Exception e) {
                }
                // The in-memory screen list is replaced after the batch, whether it succeeded or
                // failed.
                synchronized (LauncherAppsLoader.sBgLock) {
                    LauncherAppsLoader.sBgWorkspaceScreens.clear();
                    LauncherAppsLoader.sBgWorkspaceScreens.addAll(screensCopy);

                    // And update the max screen id
                    if (!LauncherAppsLoader.sBgWorkspaceScreens.isEmpty()) {
                        // The provider's max screen id is raised to the largest listed id, and
                        // only when the list is not empty.
                        long maxScreenId = Collections.max(LauncherAppsLoader.sBgWorkspaceScreens);
                        LauncherProvider launcherProvider = LauncherAppState.getLauncherProvider();
                        launcherProvider.updateMaxScreenId(maxScreenId);
                    }
                }
            }
        };
        runOnWorkerThread(rewriteScreens);
    }

    /**
     * True when any workspace item has the all-apps type; the caller is expected to hold sBgLock.
     */
    private static boolean hasAllAppsShortcut() {
        for (ItemInfo item : LauncherAppsLoader.sBgWorkspaceItems) {
            if (item.itemType == LauncherSettings.Favorites.ITEM_TYPE_ALL_APPS) {
                return true;
            }
        }
        return false;
    }

    // Loads the sorted widgets and shortcuts and binds them on the main thread
    public void getSortedWidgetsAndShortcutsInMain(Context context) {
        // With no registered launcher nothing is loaded.
        final LauncherCallbacks callbacks = mCallbacks != null ? mCallbacks.get() : null;

        if (callbacks == null) {
            return;
        }

        final LauncherCallbacks boundCallbacks = callbacks;
        // The sorted list is built on the worker thread and bound on the main thread;
        // boundCallbacks is non-null here, so the identity check also rules out a cleared
        // registration.
        sWorker.post(() -> {
            final ArrayList<Object> widgetsAndShortcuts = ModelUtils.getSortedWidgetsAndShortcuts(context);
            mHandler.post(() -> {
                LauncherCallbacks currentCallbacks = mCallbacks != null ? mCallbacks.get() : null;
                if (boundCallbacks == currentCallbacks) {
                    boundCallbacks.bindPackagesUpdated(widgetsAndShortcuts);
                }
            });
        });
    }

    /**
     * False when no loader has been created.
     */
    boolean isLoadingWorkspace() {
        synchronized (mLock) {
            if (mLoaderTask != null) {
                return mLoaderTask.isLoadingWorkspace();
            }
        }
        return false;
    }

    /**
     * Returns true as soon as a second all-apps button is seen.
     */
    static boolean hasMultipleAllAppsShortcuts() {
        // Example: types ALL_APPS, APPLICATION, ALL_APPS; the first only sets found, and the third
        // returns true.
        boolean found = false;
        for (ItemInfo item : LauncherAppsLoader.sBgWorkspaceItems) {
            if (item.itemType == LauncherSettings.Favorites.ITEM_TYPE_ALL_APPS) {
                if (!found) {
                    found = true;
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a one-cell all-apps button to the hotseat unless the workspace list already has one,
     * and returns the new item, or null when nothing was added.
     */
    public ItemInfo addAllAppsShortcutIfNecessary() {
        if (hasAllAppsShortcut()) {
            return null;
        }

        // The hotseat rank is used both as the screen id and as cellX, with cellY 0.
        final int hotseatIndex = mApp.getDynamicGrid().getDeviceProfile().hotseatAllAppsRank;
        final ShortcutInfo allAppsInfo = new ShortcutInfo();
        allAppsInfo.itemType = LauncherSettings.Favorites.ITEM_TYPE_ALL_APPS;
        allAppsInfo.title = mApp.getContext().getResources().getString(R.string.all_apps_button_label);
        // A NO_ID container sends addOrMoveItemInDatabase down its add path instead of the move
        // path.
        allAppsInfo.container = ItemInfo.NO_ID;
        allAppsInfo.spanX = 1;
        allAppsInfo.spanY = 1;
        addOrMoveItemInDatabase(mApp.getContext(), allAppsInfo, LauncherSettings.Favorites.CONTAINER_HOTSEAT, hotseatIndex, hotseatIndex, 0);
        return allAppsInfo;
    }

    /**
     * NO_ID marks an item with no saved row yet, which gets a new row; any other container means
     * the row exists and is moved.
     */
    public static void addOrMoveItemInDatabase(Context context, ItemInfo item, long container, long screenId, int cellX, int cellY) {
        if (item.container == ItemInfo.NO_ID) {
            // From all apps
            LauncherAppsLoader.addItemToDatabase(context, item, container, screenId, cellX, cellY, false);
        } else {
            // From somewhere else
            ModelUtils.moveItemInDatabase(context, item, container, screenId, cellX, cellY);
        }
    }

    /**
     * Returns true only when the shortcut's stored icon blob was recorded for a later check.
     */
    public boolean queueIconToBeChecked(HashMap<Object, byte[]> cache, ShortcutInfo info, Cursor c, int iconIndex) {
        // If apps can't be on SD, don't even bother.
        if (!mAppsCanBeOnRemoveableStorage) {
            return false;
        }
        // Remember the stored icon of shortcuts without a custom or fallback icon
        // so that it can be checked later.
        if (!info.customIcon && !info.usingFallbackIcon) {
            // The icon blob at iconIndex is stored, keyed by the ShortcutInfo itself.
            cache.put(info, c.getBlob(iconIndex));
            return true;
        }
        return false;
    }

    /**
     * True when any workspace item has the booster type.
     */
    static boolean hasBoosterShortcut() {
        for (ItemInfo item : LauncherAppsLoader.sBgWorkspaceItems) {
            if (item.itemType == LauncherSettings.Favorites.ITEM_TYPE_BOOSTER) {
                return true;
            }
        }
        return false;
    }
    /**
     * Adds a booster shortcut to the first free desktop cell when none exists and settings allow
     * one, and returns it; otherwise returns null.
     */
    public ItemInfo addBoosterShortcutIfNecessaryEx() {
        if (!hasBoosterShortcut() && AppSettings.get().canAddBooster()) {
            final Context context = mApp.getContext();
            final ShortcutInfo boosterInfo = new ShortcutInfo();
            boosterInfo.itemType = LauncherSettings.Favorites.ITEM_TYPE_BOOSTER;
            boosterInfo.title = context.getResources().getString(R.string.booster_button_label);
            boosterInfo.container = ItemInfo.NO_ID;
            boosterInfo.spanX = 1;
            boosterInfo.spanY = 1;
            ArrayList<Long> workspaceScreens = new ArrayList<Long>();
            TreeMap<Integer, Long> orderedScreens = ModelUtils.loadWorkspaceScreensDb(context);
            for (Integer i : orderedScreens.keySet()) {
                final Long screenId = orderedScreens.get(i);
                if (screenId != null) {
                    workspaceScreens.add(screenId);
                }
            }
            Pair<Long, int[]> spot = null;
            String title = context.getResources().getString(R.string.booster_button_label);
            Intent intent = null;
            spot = ModelUtils.findNextAvailableIconSpaceBooster(context, title, intent, 0, workspaceScreens);
            if (spot == null) {
                // Add a screen if there is no free spot
                final LauncherProvider provider = LauncherAppState.getLauncherProvider();

                // max(1, 1 - size) is 1 for any list size, so exactly one screen is added before
                // the retry.
                final int numExtraScreens = Math.max(1, 1 - workspaceScreens.size());
                for (int i = numExtraScreens; i > 0; --i) {
                    workspaceScreens.add(provider.generateNewScreenId());
                }

                spot = ModelUtils.findNextAvailableIconSpaceBooster(context, title, intent, 0, workspaceScreens);
            }

            if (spot == null) {
                return null;
            }
            // screenId is set before the add call, which then writes the row for the found cell.
            boosterInfo.screenId = spot.first;

            addOrMoveItemInDatabase(mApp.getContext(), boosterInfo, LauncherSettings.Favorites.CONTAINER_DESKTOP, spot.first, spot.second[0], spot.second[1]);
            return boosterInfo;
        }
        return null;
    }

    /**
     * Deletes the row on the worker thread, then removes the item from the lists that match its
     * type.
     */
    public static void deleteItemFromDatabase(Context context, final ItemInfo item) {
        final ContentResolver cr = context.getContentResolver();
        final Uri uriToDelete = LauncherSettings.Favorites.getContentUri(item.id, false);

        final Runnable r = new Runnable() {
            public void run() {
                cr.delete(uriToDelete, null, null);
                synchronized (LauncherAppsLoader.sBgLock) {
                    // Apps, shortcuts, the all-apps button and the booster leave the workspace
                    // list; folders also leave sBgFolders; widgets leave their own widget lists.
                    switch (item.itemType) {
                        case LauncherSettings.Favorites.ITEM_TYPE_APPLICATION:
                        case LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT:
                            LauncherAppsLoader.sBgWorkspaceItems.remove(item);
                            break;
                        case LauncherSettings.Favorites.ITEM_TYPE_FOLDER:
                            LauncherAppsLoader.sBgFolders.remove(item.id);
                            LauncherAppsLoader.sBgWorkspaceItems.remove(item);
                            break;
                        case LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET:
                            LauncherAppsLoader.sBgAppWidgets.remove((LauncherAppWidgetInfo) item);
                            break;
                        case LauncherSettings.Favorites.ITEM_TYPE_ALL_APPS:
                            LauncherAppsLoader.sBgWorkspaceItems.remove(item);
                            break;
                        case LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_WIDGET:
                            LauncherAppsLoader.sBgCustomAppWidgets.remove((LauncherAppWidgetInfo) item);
                            break;
                        case LauncherSettings.Favorites.ITEM_TYPE_BOOSTER:
                            LauncherAppsLoader.sBgWorkspaceItems.remove(item);
                            break;
                    }
                    // Every type is removed from the id map and the database icon cache, whatever
                    // branch ran above.
                    LauncherAppsLoader.sBgItemsIdMap.remove(item.id);
                    LauncherAppsLoader.sBgDbIconCache.remove(item);
                }
            }
        };
        runOnWorkerThread(r);
    }

    public void unbindItemInfosAndClearQueuedBindRunnables() {
        // On the worker thread this returns at once and does nothing.
        if (sWorkerThread.getThreadId() == Process.myTid()) {
            return;
        }

        // Clear any deferred bind runnables

        mDeferredBindRunnables.clear();
        // Remove any queued bind runnables

        mHandler.cancelAllRunnablesOfType(MAIN_THREAD_BINDING_RUNNABLE);
        // Unbind all the workspace items

        unbindWorkspaceItemsOnMainThread();
    }

    /**
     * Unbinds all the sBgWorkspaceItems, sBgAppWidgets and sBgCustomAppWidgets on the main thread
     */
    public void unbindWorkspaceItemsOnMainThread() {
        // Ensure that we don't use the same workspace items data structure on the main thread
        // by making a copy of workspace items first.
        final ArrayList<ItemInfo> tmpWorkspaceItems = new ArrayList<ItemInfo>();
        final ArrayList<ItemInfo> tmpAppWidgets = new ArrayList<ItemInfo>();
        final ArrayList<ItemInfo> tmpCustomAppWidgets = new ArrayList<ItemInfo>();
        // Copies are taken under sBgLock, so the main thread unbinds from its own lists instead of
        // the shared ones.
        synchronized (LauncherAppsLoader.sBgLock) {
            tmpWorkspaceItems.addAll(LauncherAppsLoader.sBgWorkspaceItems);
            tmpAppWidgets.addAll(LauncherAppsLoader.sBgAppWidgets);
            tmpCustomAppWidgets.addAll(LauncherAppsLoader.sBgCustomAppWidgets);
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                for (ItemInfo item : tmpWorkspaceItems) {
                    item.unbind();
                }
                for (ItemInfo item : tmpAppWidgets) {
                    item.unbind();
                }

                for (ItemInfo item : tmpCustomAppWidgets) {
                    item.unbind();
                }
            }
        };
        // Called from the worker this posts to mHandler; from another thread the unbinding runs at
        // once.
        runOnMainThread(r);
    }

    /**
     * True only when the provider info, its component and the component's package are all
     * non-null.
     */
    static boolean isValidProvider(AppWidgetProviderInfo provider) {
        return (provider != null) && (provider.provider != null)
                && (provider.provider.getPackageName() != null);
    }

    /**
     * Deletes a folder row and then every row inside it, on the worker thread; any exception ends
     * the work silently.
     */
    public static void deleteFolderContentsFromDatabase(Context context, final FolderInfo info) {
        final ContentResolver cr = context.getContentResolver();

        Runnable deleteRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The folder's own row goes first, and the folder leaves all four in-memory
                    // structures.
                    cr.delete(LauncherSettings.Favorites.getContentUri(info.id, false), null, null);
                    // Lock on mBgLock *after* the db operation
                    synchronized (LauncherAppsLoader.sBgLock) {
                        LauncherAppsLoader.sBgItemsIdMap.remove(info.id);
                        LauncherAppsLoader.sBgFolders.remove(info.id);
                        LauncherAppsLoader.sBgDbIconCache.remove(info);
                        LauncherAppsLoader.sBgWorkspaceItems.remove(info);
                    }
                    // Child rows are matched by container equal to the folder id, through the
                    // no-notification URI.
                    cr.delete(LauncherSettings.Favorites.CONTENT_URI_NO_NOTIFICATION, LauncherSettings.Favorites.CONTAINER + "=" + info.id, null);
                    // Lock on mBgLock *after* the db operation
                    synchronized (LauncherAppsLoader.sBgLock) {
                        // The children leave the id map and icon cache, walking the folder's own
                        // contents list.
                        for (ItemInfo childInfo : info.contents) {
                            LauncherAppsLoader.sBgItemsIdMap.remove(childInfo.id);
                            LauncherAppsLoader.sBgDbIconCache.remove(childInfo);
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        runOnWorkerThread(deleteRunnable);
    }

    /**
     * Find a folder in the db, creating the FolderInfo if necessary, and adding it to folderList.
     */
    FolderInfo getFolderById(Context context, HashMap<Long, FolderInfo> folderList, long id) {
        // Reads the row with the given id and fills the matching FolderInfo from folderList,
        // making one if needed.
        final ContentResolver cr = context.getContentResolver();
        Cursor folderCursor = cr.query(LauncherSettings.Favorites.CONTENT_URI,
                null,
                LauncherSettings.Favorites._ID + "=? and (" + LauncherSettings.Favorites.ITEM_TYPE + "=? or "
                        + LauncherSettings.Favorites.ITEM_TYPE + "=?)",
                new String[]{String.valueOf(id), String.valueOf(LauncherSettings.Favorites.ITEM_TYPE_FOLDER)},
                null);

        try {
            int typeIndex = folderCursor.getColumnIndexOrThrow(LauncherSettings.Favorites.ITEM_TYPE);
            int titleIndex = folderCursor.getColumnIndexOrThrow(LauncherSettings.Favorites.TITLE);
            int containerIndex = folderCursor.getColumnIndexOrThrow(LauncherSettings.Favorites.CONTAINER);
            int screenIndex = folderCursor.getColumnIndexOrThrow(LauncherSettings.Favorites.SCREEN);
            int cellXIndex = folderCursor.getColumnIndexOrThrow(LauncherSettings.Favorites.CELLX);
            int cellYIndex = folderCursor.getColumnIndexOrThrow(LauncherSettings.Favorites.CELLY);
            int hiddenIndex = folderCursor.getColumnIndexOrThrow(LauncherSettings.Favorites.HIDDEN);

            // Only the first row is used; a missing row returns null after the cursor is closed.
            if (folderCursor.moveToFirst()) {
                FolderInfo folderInfo = null;
                // A row that is not a folder returns null, so no FolderInfo is made for it.
                if (folderCursor.getInt(typeIndex) == LauncherSettings.Favorites.ITEM_TYPE_FOLDER) {
                    folderInfo = ModelUtils.findOrMakeFolder(folderList, id);
                }

                if (folderInfo == null) {
                    return null;
                }

                folderInfo.title = folderCursor.getString(titleIndex);
                folderInfo.id = id;
                folderInfo.container = folderCursor.getInt(containerIndex);
                folderInfo.screenId = folderCursor.getInt(screenIndex);
                folderInfo.cellX = folderCursor.getInt(cellXIndex);
                folderInfo.cellY = folderCursor.getInt(cellYIndex);
                // Any hidden value above zero counts as hidden.
                folderInfo.hidden = folderCursor.getInt(hiddenIndex) > 0;

                return folderInfo;
            }
        } finally {
            // The cursor is closed in finally, so the early returns above also release it.
            folderCursor.close();
        }

        return null;
    }

}
