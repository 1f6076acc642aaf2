/*
 * Runs one long scenario in a single test method on a 360 × 640 dp mdpi device, with native
 * graphics so drawing into a bitmap produces real pixels. It starts local content, theme and news
 * servers and points the app at them, installs a set of device apps, starts the launcher and then
 * visits each feature in turn, printing what it finds and saving a screenshot, ending with a lock
 * screen raised by a notification and a screen-off broadcast. Every step shares one launcher and
 * one main looper, so the order matters and background work is drained before views are read. The
 * weather server starts just before its screen, and all four servers stop at the end.
 */
package com.welrovan.smart.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.app.Notification;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovan.smart.android.applock.AccessibilityUtils;
import com.welrovan.smart.android.applock.LockAccessibilityService;
import com.welrovan.smart.android.lock.PatternActivity;
import com.welrovan.smart.android.dytheme.ThemeTestSupport;
import com.welrovan.smart.android.settings.ui.ThemesActivity;
import com.welrovan.smart.android.utils.FirstTimeSyncWorker;
import com.welrovan.smart.android.news.BaseNewsLayout;
import com.welrovan.smart.android.news.NewsListLayout;
import com.welrovan.smart.android.news.api.MobiTechInterface;
import com.welrovan.smart.android.news.model.News;
import com.welrovan.smart.android.news.vm.FeedViewModelX;
import com.welrovan.smart.android.news.vm.NewsUiState;
import com.welrovan.smart.android.screenlock.NLService;
import com.welrovan.smart.android.screenlock.locker.ServiceLayout;
import com.welrovan.smart.android.settings.LockSetting;
import androidx.recyclerview.widget.RecyclerView;
import com.welrovan.smart.android.weather.WeatherActivity;
import com.welrovan.smart.android.weather.common.WeatherApi;

import com.cyratra.android.global_components.network.TBLNetworkManager;
import com.cyratra.cdn.CdnServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import themeserver.ThemeServer;
import java.time.Duration;

import newsserver.NewsServer;
import weatherserver.WeatherServer;

/**
 * The start: runs the launcher as the home app of a device (Robolectric plays the device), prints
 * what it bound and saves a picture of its screen as target/launcher.png; then flings right on the
 * first desktop page to the news panel (target/news.png), opens the weather screen at the
 * device's location (target/weather.png), connects the lock's accessibility service and opens the
 * recovery pattern screen (target/pattern.png) and, after the first-run sync of the theme
 * catalogue, the catalogue (target/themes.png). Run with the README's start command; it is not one
 * of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartLauncher {

    /** The apps of the device: each has a launcher activity and the role the default layout asks for. */
    private static void installDeviceApps() {
        // The dialer and camera get only their role action with DEFAULT, while messaging, browser
        // and calendar add a role category to MAIN. Settings, Clock and Calculator get only the
        // launcher filter.
        installRoleApp("com.android.dialer", "Phone", "android.intent.action.DIAL", null);
        installRoleApp("com.android.messaging", "Messages", "android.intent.action.MAIN", "android.intent.category.APP_MESSAGING");
        installRoleApp("com.android.browser", "Browser", "android.intent.action.MAIN", "android.intent.category.APP_BROWSER");
        installRoleApp("com.android.camera", "Camera", "android.media.action.STILL_IMAGE_CAMERA", null);
        installRoleApp("com.android.calendar", "Calendar", "android.intent.action.MAIN", "android.intent.category.APP_CALENDAR");
        LauncherRobolectric.installApp("com.android.settings", "com.android.settings.Settings", "Settings");
        LauncherRobolectric.installApp("com.android.deskclock", "com.android.deskclock.DeskClock", "Clock");
        LauncherRobolectric.installApp("com.android.calculator2", "com.android.calculator2.Calculator", "Calculator");
    }

    private static void installRoleApp(String pkg, String label, String action, String category) {
        // Each role app's activity carries two filters: the launcher filter from installApp and
        // one with the role action and DEFAULT, plus the category when it is not null. The
        // activity class is the package name plus ".Main".
        ComponentName cn = LauncherRobolectric.installApp(pkg, pkg + ".Main", label);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory("android.intent.category.DEFAULT");
        if (category != null) filter.addCategory(category);
        shadowOf(LauncherRobolectric.context().getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    /**
     * Descends until it meets a tagged view and prints that tag without looking further down; a
     * folder also prints its contents, indented one more level. Untagged groups add no indent, so
     * nested pages print flat.
     */
    private static void print(String indent, View view) {
        Object tag = view.getTag();
        if (tag instanceof FolderInfo) {
            System.out.println(indent + tag);
            for (ShortcutInfo child : ((FolderInfo) tag).contents) System.out.println(indent + "    " + child);
        } else if (tag instanceof ItemInfo) {
            System.out.println(indent + tag);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(indent, group.getChildAt(i));
        }
    }

    @Test
    public void start() throws Exception {
        CdnServer contentServer = CdnServer.start();
        // Each server's address is handed to the app before the launcher starts, the content SDK's
        // through a system property and the news API's through a setter.
        System.setProperty(TBLNetworkManager.SERVER_URL_PROPERTY, contentServer.getBaseUrl());
        System.out.println("Content SDK server: " + contentServer.getBaseUrl());
        ThemeServer themeServer = ThemeTestSupport.startServer();
        System.out.println("Theme server: " + themeServer.getBaseUrl());
        NewsServer newsServer = NewsServer.start();
        MobiTechInterface.setBaseUrl(newsServer.getBaseUrl());
        System.out.println("News server: " + newsServer.getBaseUrl());
        // the device has been up a while
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        installDeviceApps();
        Launcher launcher = LauncherRobolectric.startLauncher();

        System.out.println("Hotseat:");
        print("  ", launcher.getHotseat());
        Workspace workspace = launcher.getWorkspace();
        // Screens are printed in the workspace's page order, each under its screen id.
        for (Long screenId : workspace.getScreenOrder()) {
            System.out.println("Desktop screen " + screenId + ":");
            print("  ", workspace.getScreenWithId(screenId));
        }
        System.out.println("All apps:");
        ListAdapter apps = ((GridView) launcher.findViewById(R.id.apps_list)).getAdapter();
        for (int i = 0; i < apps.getCount(); i++) System.out.println("  " + ((AppInfo) apps.getItem(i)).title);

        screenshot(launcher.getWindow().getDecorView(), "target/launcher.png");

        // The first start queued the first-run sync of the theme catalogue; the device is online.
        System.out.println("First-run sync: " + ThemeTestSupport.runWork(launcher, FirstTimeSyncWorker.class.getName()).getState()
                + ", users on the theme server: " + themeServer.getUsers());
        launcher.startActivity(new Intent(launcher, ThemesActivity.class));
        // getNextStartedActivity takes the intent the launcher just recorded off the queue, so the
        // screen is built from exactly that intent; it has to follow the startActivity call
        // directly.
        ThemesActivity themes = Robolectric.buildActivity(ThemesActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // One drain waits only for what the IO thread held at that moment; draining three times
        // also covers work queued by the work before it.
        for (int i = 0; i < 3; i++) LauncherRobolectric.drainBackgroundThread();
        ListAdapter catalogue = ((ListView) themes.findViewById(R.id.themes_list)).getAdapter();
        System.out.println("Theme catalogue:");
        for (int i = 0; i < catalogue.getCount(); i++) System.out.println("  " + catalogue.getItem(i));
        screenshot(themes.getWindow().getDecorView(), "target/themes.png");
        // The news panel, left of the first desktop page: a fling to the right reaches it. The
        // launcher loaded the app's settings from the news server as it started.
        LauncherRobolectric.drainBackgroundThread();
        // Scrolls to the page left of the first desktop page, where the news panel sits.
        launcher.getWorkspace().scrollLeft();
        BaseNewsLayout newsPage = launcher.getNewsLayout();
        if (newsPage instanceof NewsListLayout) {
            FeedViewModelX feed = ((NewsListLayout) newsPage).viewModel;
            // The stories come from the news server outside the virtual clock, so this waits in
            // real time, at most 20000 ms. Each round drains IO, advances the looper 50 ms and
            // sleeps 10 ms. On timeout the loop just ends and the counts below may be 0.
            long deadline = System.currentTimeMillis() + 20000;
            while (feed.getUiState().getValue().getNewsList().isEmpty() && System.currentTimeMillis() < deadline) {
                LauncherRobolectric.drainBackgroundThread();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
            NewsUiState state = feed.getUiState().getValue();
            System.out.println("News panel (list): " + state.getNewsList().size() + " stories, " + state.getTblList().size() + " content SDK items");
            // At most five stories are printed; Math.min keeps subList from throwing on a shorter
            // list.
            for (News story : state.getNewsList().subList(0, Math.min(5, state.getNewsList().size()))) {
                System.out.println("  " + story.getHeading() + " (" + story.getSourceName() + ", " + story.getNewsTime() + ")");
            }
        } else {
            System.out.println("News panel (web feed): " + newsPage.getClass().getSimpleName());
        }
        // Twenty rounds of 50 ms move the looper 1 second ahead in all, so the panel's remaining
        // background work and delayed posts run before settle and the screenshot.
        for (int i = 0; i < 20; i++) {
            LauncherRobolectric.drainBackgroundThread();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        LauncherRobolectric.settle(launcher);
        screenshot(launcher.getWindow().getDecorView(), "target/news.png");
        launcher.onBackPressed();

        // The weather screen, declared in the manifest and opened by an explicit intent. The
        // device grants location and has a fix; the weather server's stand-in runs on loopback.
        WeatherServer weatherServer = WeatherServer.start();
        WeatherApi.setBaseUrl(weatherServer.getBaseUrl());
        // Both location permissions are granted and GPS gets a last-known fix stamped with the
        // current time, all before the weather screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) launcher.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        launcher.startActivity(new Intent(launcher, WeatherActivity.class));
        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 3; i++) LauncherRobolectric.drainBackgroundThread();
        // The place name and the three text views are read only after the drains, so they show
        // what the weather load put there.
        System.out.println("Weather at " + fix.getLatitude() + "," + fix.getLongitude() + " ("
                + weather.mWeather.getName() + "): " + text(weather, R.id.tv_now_temp) + ", "
                + text(weather, R.id.tv_now_condition_desc) + ", " + text(weather, R.id.tv_update_time));
        screenshot(weather.getWindow().getDecorView(), "target/weather.png");

        // The lock: the host connects the app's accessibility service (the user turned it on), and
        // the recovery pattern screen opens by an explicit intent.
        LockAccessibilityService lockService = Robolectric.buildService(LockAccessibilityService.class).create().get();
        Settings.Secure.putString(launcher.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(launcher, LockAccessibilityService.class).flattenToString());
        Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(lockService);
        LauncherRobolectric.drainBackgroundThread();
        // This screen is built from a new explicit intent, not from one the launcher recorded.
        PatternActivity pattern = Robolectric.buildActivity(PatternActivity.class,
                new Intent(launcher, PatternActivity.class)).setup().get();
        System.out.println("Lock: accessibility service on: " + AccessibilityUtils.isAccessibilityServiceEnabled(launcher)
                + ", lock pack loaded: " + (lockService.getLockPack() != null) + ", recovery pattern screen: " + pattern.getTitle());
        screenshot(pattern.getWindow().getDecorView(), "target/pattern.png");

        // The notifications: the host binds the app's listener (the user allowed it) and reports a
        // notification; with the lock on, the screen going off brings the lock over the apps.
        NLService listener = Robolectric.buildService(NLService.class).create().get();
        listener.onListenerConnected();
        Notification alarm = new Notification.Builder(launcher, "alarms").setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("Alarm in 8 hours").setContentText("Tomorrow, 7:00").build();
        // The notification is posted for the Clock's package with id 1 and the current post time,
        // so the badge read later is looked up under com.android.deskclock.
        StatusBarNotification posted = new StatusBarNotification("com.android.deskclock", "com.android.deskclock", 1, null,
                10001, 0, alarm, Process.myUserHandle(), null, System.currentTimeMillis());
        // The notification is both added to the listener's active list and delivered as a posted
        // event, so code reading either one finds it.
        shadowOf(listener).addActiveNotification(posted);
        listener.onNotificationPosted(posted);
        // Overlay permission and the lock and notification settings are all in place before the
        // screen-off broadcast reaches its receiver.
        ShadowSettings.setCanDrawOverlays(true);
        LockSetting.get().setLockScreenEnable(true);
        LockSetting.get().setNotificationEnabled(true);
        launcher.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        View lock = null;
        // The lock is looked for among the views held by the shadow window manager, not in the
        // launcher's tree; the last ServiceLayout found is kept, and the steps below require one.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(lockService.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (window instanceof ServiceLayout) lock = window;
        }
        // Twenty rounds each sleep 20 ms in real time, run the main looper, then measure and lay
        // out the lock at exactly 1080 × 1920 px, so it has a size to draw and views to find.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            lock.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            lock.layout(0, 0, 1080, 1920);
        }
        LauncherRobolectric.settle(launcher);
        // Reads the lock's date text, the count of listed notifications and, in the launcher's
        // all-apps list, the Clock's unread badge.
        System.out.println("Lock screen: " + ((TextView) lock.findViewById(R.id.date_view)).getText()
                + ", notifications listed: " + ((RecyclerView) lock.findViewById(R.id.recycler_lock_notifications)).getAdapter().getItemCount()
                + ", Clock badge: " + badge(launcher, "com.android.deskclock"));
        screenshot(lock, "target/lock.png");
        weatherServer.stop();
        newsServer.stop();
        contentServer.stop();
        themeServer.stop();
    }

    private static String text(WeatherActivity activity, int id) {
        // Throws if the view with this id is missing or is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The unread count on the all-apps icon of the package's app. */
    private static int badge(Launcher launcher, String packageName) {
        // The first app whose package matches is used. getView with no view to reuse builds a
        // fresh one, so the count is what the adapter shows now. A result of 0 can mean the
        // package is absent or that the count really is 0.
        GridView grid = launcher.findViewById(R.id.apps_list);
        ListAdapter apps = grid.getAdapter();
        for (int i = 0; i < apps.getCount(); i++) {
            if (((AppInfo) apps.getItem(i)).componentName.getPackageName().equals(packageName)) {
                return ((BubbleTextView) apps.getView(i, null, grid)).getUnreadNum();
            }
        }
        return 0;
    }

    private static void screenshot(View screen, String path) throws Exception {
        // The view is drawn at its current size; unlike settle there is no Math.max guard, so a
        // view with zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and an existing file is overwritten; the
        // target directory must already exist.
        File out = new File(path);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
