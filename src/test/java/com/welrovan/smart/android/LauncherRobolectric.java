/*
 * Starts the launcher activity under Robolectric and drives the model's worker thread and the main
 * looper until loading and binding have finished, so a test reads the workspace in its final
 * state. Around that it offers helpers that register launchable apps with the shadow package
 * manager, write favorites and screen rows through the content resolver, search a view tree for
 * views tagged with items, and read the all-apps list. reset clears singletons and static caches
 * by reflection so each test starts as a new process would. The tests here call reset first, then
 * seed apps and rows, and only then start the launcher.
 */
package com.welrovan.smart.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;


import com.cyratra.android.TBLInitProvider;
import com.welrovan.smart.android.applock.AccessibilityUtils;
import com.cyratra.android.Taboola;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.diy.themepack.ThemeFactory;
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase;
import com.welrovan.smart.android.dytheme.repository.DyRepository;
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository;
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository;
import com.welrovan.smart.android.models.LauncherAppsLoader;
import com.welrovan.smart.android.news.TrendingLayout;
import com.welrovan.smart.android.news.model.NewsFeedConfig;
import com.welrovan.smart.android.screenlock.NLService;
import com.welrovan.smart.android.search.utils.DataHandler;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.settings.SearchSettings;
import com.welrovan.smart.android.settings.ThemeSettings;
import com.welrovan.smart.android.wizard.WelcomeWizard;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test support: starts the launcher in Robolectric and runs the model's worker thread and the main
 * looper until the model has bound everything.
 */
public final class LauncherRobolectric {
    /**
     * Only static helpers live here; the private constructor keeps the class from being
     * instantiated.
     */
    private LauncherRobolectric() {
    }

    public static Context context() {
        // Every helper goes through this application, so they all share the one package manager
        // and content resolver of the running test.
        return RuntimeEnvironment.getApplication();
    }

    /** Installs an app with one launcher activity. */
    public static ComponentName installApp(String packageName, String className, String label) {
        ShadowPackageManager pm = shadowOf(context().getPackageManager());
        ComponentName cn = new ComponentName(packageName, className);
        // The label is set on both the activity and its application, so the same title comes back
        // whichever of the two is read.
        ActivityInfo info = pm.addActivityIfNotPresent(cn);
        info.nonLocalizedLabel = label;
        info.applicationInfo.nonLocalizedLabel = label;
        // An activity counts as launchable only when it matches MAIN with the LAUNCHER category;
        // without this filter the app is installed but a query for launcher activities does not
        // return it.
        IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
        filter.addCategory("android.intent.category.LAUNCHER");
        pm.addIntentFilterForActivity(cn, filter);
        return cn;
    }

    /** Starts the launcher as Android does: the process creates the app's providers first. */
    public static Launcher startLauncher() {
        return startLauncherController().get();
    }

    /** Starts the launcher, with the controller that moves it through its lifecycle. */
    public static ActivityController<Launcher> startLauncherController() {
        // The launcher's provider is set up only when LauncherAppState holds none; reset nulls
        // that field, so after a reset each start gets a fresh provider.
        if (LauncherAppState.getLauncherProvider() == null) {
            Robolectric.setupContentProvider(LauncherProvider.class, LauncherSettings.AUTHORITY);
        }
        // The content SDK's init provider is set up on every start, before the activity, as the
        // process would create it.
        Robolectric.setupContentProvider(TBLInitProvider.class, "com.welrovan.smart.android.tblinitprovider");
        // WorkManager as its startup provider sets it up, running work at once (once its constraints are met)
        WorkManagerTestInitHelper.initializeTestWorkManager(context(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // setup() runs create, start, postCreate, resume and visible in turn, so the activity is
        // already showing when settle starts waiting for the load.
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        settle(controller.get());
        return controller;
    }

    /**
     * Lets the worker thread and the main looper run until neither has work left, drawing the
     * launcher's window in between as the display would.
     */
    public static void settle(Launcher launcher) {
        LauncherModelNew model = launcher.getModel();
        // There are at most 200 rounds, and each one not yet settled advances the clock by 20 ms,
        // so delayed posts due within about 200 × 20 = 4000 ms of virtual time get their turn
        // before the method gives up.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View decor = launcher.getWindow().getDecorView();
            // Math.max(1, ...) keeps createBitmap from throwing on a window not yet laid out,
            // whose width or height is still 0.
            decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                    Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888)));
            // a load in progress waits for the main thread to go idle: let it
            boolean workerIdle = flushWorker();
            shadowOf(Looper.getMainLooper()).idle();
            // All must hold: the worker ran what it had, no loader task is running, no deferred
            // bind is queued and the main looper is idle. The second flushWorker is evaluated
            // last, so it checks that idling the looper did not hand the worker new work.
            if (workerIdle && model.mLoaderTask == null && LauncherModelNew.mDeferredBindRunnables.isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle() && flushWorker()) {
                // One last idle runs whatever the second flush's worker tasks posted back to the
                // main thread.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            // idleFor moves the virtual clock forward, so tasks posted with a delay become due; a
            // plain idle runs only tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        // The message lists each of the three conditions, so a failure shows which one never
        // cleared.
        throw new AssertionError("the model did not settle: loader=" + model.mLoaderTask + " deferred=" + LauncherModelNew.mDeferredBindRunnables.size() + " idle=" + shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Whether the worker thread ran everything it had been given, within a short wait. */
    private static boolean flushWorker() {
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is queued behind whatever the worker was already given; a false result
        // only means the 50 ms wait ran out, and settle treats that as not idle and tries again
        // next round instead of failing.
        LauncherModelNew.runOnWorkerThread(done::countDown);
        try {
            return done.await(50, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // await clears the interrupt flag when it throws; setting it again lets callers still
            // see the interrupt, and the worker is reported as not idle.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Depth-first search for the view whose tag is this very item object, compared by identity
     * rather than equals. It returns the first match in child order, or null when no view in the
     * tree carries the item.
     */
    public static View findItemView(View root, ItemInfo item) {
        if (root.getTag() == item) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findItemView(group.getChildAt(i), item);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Collects ItemInfo tags depth-first, a parent before its children. A tagged group is still
     * searched, so an item tagged on more than one view in the tree is added once per view.
     */
    public static List<ItemInfo> boundItems(View root) {
        List<ItemInfo> items = new ArrayList<>();
        if (root.getTag() instanceof ItemInfo) items.add((ItemInfo) root.getTag());
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) items.addAll(boundItems(group.getChildAt(i)));
        }
        return items;
    }

    /**
     * Writes one favorites row through the content resolver, so it reaches whichever provider is
     * registered for the authority. Every item gets a 1 × 1 span. A null component stores no
     * intent, as the folder row in LauncherTest does. The returned value is the id passed in, not
     * one read back from the insert.
     */
    public static long insertFavorite(long id, String title, ComponentName cn, int itemType, long container,
                                       long screen, int x, int y) {
        ContentValues values = new ContentValues();
        values.put(LauncherSettings.Favorites._ID, id);
        values.put(LauncherSettings.Favorites.TITLE, title);
        if (cn != null) {
            // The stored intent is the MAIN/LAUNCHER intent for the component, written as a URI
            // string.
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(cn);
            values.put(LauncherSettings.Favorites.INTENT, intent.toUri(0));
        }
        values.put(LauncherSettings.Favorites.ITEM_TYPE, itemType);
        values.put(LauncherSettings.Favorites.CONTAINER, container);
        values.put(LauncherSettings.Favorites.SCREEN, screen);
        values.put(LauncherSettings.Favorites.CELLX, x);
        values.put(LauncherSettings.Favorites.CELLY, y);
        values.put(LauncherSettings.Favorites.SPANX, 1);
        values.put(LauncherSettings.Favorites.SPANY, 1);
        context().getContentResolver().insert(LauncherSettings.Favorites.CONTENT_URI, values);
        return id;
    }

    /**
     * Ids and ranks are the caller's choice; LauncherTest, for example, inserts screens 10 and 11
     * with ranks 0 and 1.
     */
    public static void insertScreen(long id, int rank) {
        ContentValues values = new ContentValues();
        values.put(LauncherSettings.WorkspaceScreens._ID, id);
        values.put(LauncherSettings.WorkspaceScreens.SCREEN_RANK, rank);
        context().getContentResolver().insert(LauncherSettings.WorkspaceScreens.CONTENT_URI, values);
    }

    public static boolean rowExists(long id) {
        Uri uri = LauncherSettings.Favorites.getContentUri(id, false);
        // moveToFirst is false on an empty cursor, so a deleted row reads as absent;
        // try-with-resources closes the cursor either way.
        try (Cursor c = context().getContentResolver().query(uri, null, null, null, null)) {
            return c.moveToFirst();
        }
    }

    /** Waits until the app's background thread has done what it was given. */
    public static void drainBackgroundThread() {
        CountDownLatch done = new CountDownLatch(1);
        // Uses the same latch step as flushWorker, here on the app's IO executor. It waits up to 5
        // seconds and ignores a timeout, then idles the main looper so results the IO work posted
        // back to the main thread are delivered.
        AppExecutors.INSTANCE.executeOnIoThread(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of the all-apps list, in its order. */
    public static List<String> allAppsTitles(Launcher launcher) {
        // Titles come straight from the grid's adapter in adapter order, including entries the
        // grid has not laid out; every item is expected to be an AppInfo.
        ListAdapter apps = ((GridView) launcher.findViewById(R.id.apps_list)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < apps.getCount(); i++) titles.add(((AppInfo) apps.getItem(i)).title.toString());
        return titles;
    }

    /** Forgets the process-wide state, as a new process would. */
    public static void reset() {
        // The loader is built only to call clearSBgDataStructures, and this happens while holding
        // LauncherAppsLoader.sBgLock.
        synchronized (LauncherAppsLoader.sBgLock) {
            new LauncherAppsLoader(context(), null, false, 0).clearSBgDataStructures();
        }
        // Without this, settle's emptiness check would see deferred binds left over from an
        // earlier test.
        LauncherModelNew.mDeferredBindRunnables.clear();
        // With INSTANCE and sLauncherProvider both null, the next startLauncherController sets up
        // a fresh provider and app state.
        clearStatic(LauncherAppState.class, "INSTANCE");
        clearStatic(LauncherAppState.class, "sLauncherProvider");
        clearStatic(AppSettings.class, "_instance");
        clearStatic(SearchSettings.class, "_instance");
        clearStatic(DataHandler.class, "sInstance");
        clearStatic(ThemeSettings.class, "_instance");
        ThemeFactory.INSTANCE = null;
        clearStatic(LockSetting.class, "_instance");
        clearStatic(LockSetting.class, "_lockInstance");
        AccessibilityUtils.setServiceRunningBind(false);
        clearStatic(DyThemesDatabase.class, "INSTANCE");
        // The repository singletons themselves stay; only their db field is nulled, together with
        // the database's INSTANCE above.
        clearField(DyThemeRepository.Companion.getInstance(), "db");
        clearField(DyWallpaperRepository.Companion.getInstance(), "db");
        clearStatic(Taboola.class, "sInstance");
        NewsFeedConfig.INSTANCE.setFeedData(null);
        NewsFeedConfig.INSTANCE.setInitTime(0L);
        NewsFeedConfig.INSTANCE.setUpdateTime(0L);
        NLService.sIsConnected = false;
        NLService.stopListeningLockUI();
        try {
            // trendingList is a static list that is emptied in place, not replaced.
            Field trends = TrendingLayout.class.getDeclaredField("trendingList");
            trends.setAccessible(true);
            ((List<?>) trends.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A field that cannot be found or set fails the run at once, rather than letting old
            // state carry into the next test.
            throw new AssertionError(e);
        }
        // The wizard's two static flags are set to fixed values, hasDefault true and
        // _permissionAlert false, so every test starts from the same wizard state.
        WelcomeWizard.hasDefault = true;
        try {
            Field asked = WelcomeWizard.class.getDeclaredField("_permissionAlert");
            asked.setAccessible(true);
            asked.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clearField(Object owner, String name) {
        try {
            // The field is looked up on DyRepository, not on the owner's class, so this works for
            // both repositories; owner must be a DyRepository instance.
            Field field = DyRepository.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // Setting null works only on a reference-typed field; it is used here only for
            // singletons and caches.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
