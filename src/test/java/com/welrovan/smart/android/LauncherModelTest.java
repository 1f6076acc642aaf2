/*
 * Tests the launcher model's response to package, widget, locale and configuration broadcasts,
 * using LauncherRobolectric's helpers. Apps are installed into the shadow package manager and
 * favorites rows are inserted with insertFavorite. After each broadcast, settle lets the model's
 * work and binding finish before the workspace, hotseat and all-apps list are checked. Some tests
 * write rows behind the model's back and need a reload to see them, which shows which events
 * reload the model and which only update what it has bound.
 */
package com.welrovan.smart.android;

import static com.welrovan.smart.android.LauncherRobolectric.allAppsTitles;
import static com.welrovan.smart.android.LauncherRobolectric.boundItems;
import static com.welrovan.smart.android.LauncherRobolectric.context;
import static com.welrovan.smart.android.LauncherRobolectric.findItemView;
import static com.welrovan.smart.android.LauncherRobolectric.insertFavorite;
import static com.welrovan.smart.android.LauncherRobolectric.installApp;
import static com.welrovan.smart.android.LauncherRobolectric.rowExists;
import static com.welrovan.smart.android.LauncherRobolectric.settle;
import static com.welrovan.smart.android.LauncherRobolectric.startLauncher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.welrovan.smart.android.models.LauncherAppsLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherModelTest {
    private static final long DESKTOP = LauncherSettings.Favorites.CONTAINER_DESKTOP;

    @Before
    public void setUp() {
        LauncherRobolectric.reset();
    }

    /**
     * Sends the action with a package: URI naming the package, then waits for the model to act on
     * it.
     */
    private static void sendPackageBroadcast(Launcher launcher, String action, String packageName) {
        context().sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        settle(launcher);
    }

    private static AppInfo findApp(Launcher launcher, ComponentName cn) {
        // Searches the model's background list of all apps rather than the views.
        for (AppInfo app : launcher.getModel().mBgAllAppsList.data) {
            if (app.componentName.equals(cn)) return app;
        }
        return null;
    }

    private static ItemInfo boundItem(Launcher launcher, long id) {
        // Looks up an item by database id among those bound to the workspace; null when the model
        // has not bound it.
        for (ItemInfo item : boundItems(launcher.getWorkspace())) {
            if (item.id == id) return item;
        }
        return null;
    }

    @Test
    public void followsPackageInstallsUpdatesAndRemovals() {
        ComponentName mail = installApp("com.example.mail", "com.example.mail.Main", "Mail");
        insertFavorite(1, "Mail", mail, 0, DESKTOP, 0, 0, 0);
        Launcher launcher = startLauncher();

        installApp("com.example.chat", "com.example.chat.Main", "Chat");
        sendPackageBroadcast(launcher, Intent.ACTION_PACKAGE_ADDED, "com.example.chat");
        // The all-apps list is sorted by title and also holds the launcher's own Launcher Settings
        // and Themes entries.
        assertEquals(List.of("Chat", "Launcher Settings", "Mail", "Themes"), allAppsTitles(launcher));

        // Relabelling the existing activity and sending PACKAGE_CHANGED updates both the all-apps
        // title and the text of the desktop shortcut.
        ActivityInfo info = shadowOf(context().getPackageManager()).addActivityIfNotPresent(mail);
        info.nonLocalizedLabel = "Post";
        sendPackageBroadcast(launcher, Intent.ACTION_PACKAGE_CHANGED, "com.example.mail");
        assertEquals(List.of("Chat", "Launcher Settings", "Post", "Themes"), allAppsTitles(launcher));
        assertEquals("Post", ((TextView) findItemView(launcher.getWorkspace(), boundItem(launcher, 1))).getText().toString());

        // once loaded from the database, the hotseat button that follows the app's row stays
        context().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        settle(launcher);
        shadowOf(context().getPackageManager()).deletePackage("com.example.mail");
        sendPackageBroadcast(launcher, Intent.ACTION_PACKAGE_REMOVED, "com.example.mail");
        // Removal drops the app from all-apps, unbinds its desktop shortcut and deletes its row,
        // while the hotseat keeps exactly one all-apps button.
        assertEquals(List.of("Chat", "Launcher Settings", "Themes"), allAppsTitles(launcher));
        assertNull(boundItem(launcher, 1));
        assertFalse(rowExists(1));
        assertEquals(1, countType(boundItems(launcher.getHotseat()), LauncherSettings.Favorites.ITEM_TYPE_ALL_APPS));
    }

    @Test
    public void addedPackageWithoutLaunchActivityChangesNothing() {
        Launcher launcher = startLauncher();
        // This activity has no launcher intent filter, so the package broadcast adds nothing to
        // all-apps.
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.example.service", "com.example.service.Settings"));

        sendPackageBroadcast(launcher, Intent.ACTION_PACKAGE_ADDED, "com.example.service");

        assertEquals(List.of("Launcher Settings", "Themes"), allAppsTitles(launcher));
    }

    @Test
    public void reloadsOnLocaleAndMobileCountryCodeChange() {
        ComponentName mail = installApp("com.example.mail", "com.example.mail.Main", "Mail");
        ComponentName maps = installApp("com.example.maps", "com.example.maps.Main", "Maps");
        Launcher launcher = startLauncher();

        // rows written behind the model's back show only after a reload
        insertFavorite(101, "Mail", mail, 0, DESKTOP, 0, 1, 1);
        // A configuration change with an unchanged mobile country code does not reload, so row 101
        // stays unbound.
        context().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        settle(launcher);
        assertNull("no reload while the country code stays", boundItem(launcher, 101));

        // A locale change reloads, which binds row 101.
        context().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        settle(launcher);
        assertNotNull(boundItem(launcher, 101));

        insertFavorite(102, "Maps", maps, 0, DESKTOP, 0, 2, 1);
        // Changing the mcc qualifier makes the next configuration change a country-code change,
        // which reloads and binds row 102.
        RuntimeEnvironment.setQualifiers("mcc310");
        context().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        settle(launcher);
        assertNotNull(boundItem(launcher, 102));
    }

    @Test
    public void bindsWidgetsAndShortcutsSortedByName() {
        // One widget provider and one activity answering CREATE_SHORTCUT give two entries, sorted
        // by label so Bookmark comes before Weather.
        AppWidgetProviderInfo weather = new AppWidgetProviderInfo();
        weather.provider = new ComponentName("com.example.weather", "com.example.weather.Widget");
        weather.label = "Weather";
        shadowOf(android.appwidget.AppWidgetManager.getInstance(context())).addInstalledProvider(weather);
        ComponentName bookmark = new ComponentName("com.example.browser", "com.example.browser.Bookmark");
        ActivityInfo bookmarkInfo = shadowOf(context().getPackageManager()).addActivityIfNotPresent(bookmark);
        bookmarkInfo.nonLocalizedLabel = "Bookmark";
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(bookmark,
                new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));

        Launcher launcher = startLauncher();
        assertEquals(2, launcher.mWidgetsAndShortcuts.size());
        assertEquals("Bookmark", ((ResolveInfo) launcher.mWidgetsAndShortcuts.get(0)).activityInfo.nonLocalizedLabel);
        assertEquals("Weather", ((AppWidgetProviderInfo) launcher.mWidgetsAndShortcuts.get(1)).label);

        AppWidgetProviderInfo alarm = new AppWidgetProviderInfo();
        alarm.provider = new ComponentName("com.example.alarm", "com.example.alarm.Widget");
        alarm.label = "Alarm";
        shadowOf(android.appwidget.AppWidgetManager.getInstance(context())).addInstalledProvider(alarm);
        // Adding the package that brings the Alarm widget re-sorts the list and puts Alarm first.
        installApp("com.example.alarm", "com.example.alarm.Main", "Alarm");
        sendPackageBroadcast(launcher, Intent.ACTION_PACKAGE_ADDED, "com.example.alarm");
        assertEquals("Alarm", ((AppWidgetProviderInfo) launcher.mWidgetsAndShortcuts.get(0)).label);
    }

    /** The launcher's provider whose first favorites query fails, as when its database cannot be read. */
    public static class FailingOnceProvider extends LauncherProvider {
        /**
         * Per provider instance, only the first favorites query returns null. Later queries, and
         * any other URI, go to LauncherProvider.
         */
        private boolean failed;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (!failed && uri.equals(LauncherSettings.Favorites.CONTENT_URI)) {
                failed = true;
                return null;
            }
            return super.query(uri, projection, selection, args, sortOrder);
        }
    }

    @Test
    public void aFailedWorkspaceLoadIsDoneAgainByTheNextLoad() {
        ComponentName mail = installApp("com.example.mail", "com.example.mail.Main", "Mail");
        // The failing provider is registered under the launcher's authority before any row is
        // written, so the launcher's first load gets a null cursor and binds nothing.
        org.robolectric.Robolectric.setupContentProvider(FailingOnceProvider.class, LauncherSettings.AUTHORITY);
        insertFavorite(1, "Mail", mail, 0, DESKTOP, 0, 0, 0);
        Launcher launcher = startLauncher();
        assertNull(boundItem(launcher, 1));

        // A second load, started explicitly, reads the rows and binds item 1.
        launcher.getModel().startLoaderFromBackground();
        settle(launcher);
        assertNotNull(boundItem(launcher, 1));
    }

    @Test
    public void dayChangeRedrawsCalendarIcons() {
        ComponentName mail = installApp("com.example.mail", "com.example.mail.Main", "Mail");
        ComponentName calendar = installApp("com.example.calendar", "com.example.calendar.Main", "Calendar");
        // The calendar app is marked by an activity filter with MAIN, APP_CALENDAR and DEFAULT.
        // Mail has no such filter and serves as the control.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_APP_CALENDAR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(calendar, filter);
        insertFavorite(1, "Calendar", calendar, 0, DESKTOP, 0, 0, 0);
        Launcher launcher = startLauncher();
        AppInfo app = findApp(launcher, calendar);
        ShortcutInfo shortcut = (ShortcutInfo) boundItem(launcher, 1);
        android.graphics.Bitmap before = app.iconBitmap;
        android.graphics.Bitmap mailIcon = findApp(launcher, mail).iconBitmap;

        context().sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        settle(launcher);

        // The checks compare identity: a redraw makes a new Bitmap object, and the desktop
        // shortcut must hold the app's new instance.
        assertTrue("the calendar app gets a newly drawn icon", app.iconBitmap != before);
        assertTrue("and so does its desktop shortcut", shortcut.mIcon == app.iconBitmap);
        assertTrue("other apps keep theirs", findApp(launcher, mail).iconBitmap == mailIcon);
    }

    @Test
    public void launchStatisticsSurviveARestart() {
        ComponentName mail = installApp("com.example.mail", "com.example.mail.Main", "Mail");
        insertFavorite(1, "Mail", mail, 0, DESKTOP, 0, 0, 0);
        // The controller is kept so the first launcher can go through pause, stop and destroy
        // before the restart.
        org.robolectric.android.controller.ActivityController<Launcher> controller =
                org.robolectric.Robolectric.buildActivity(Launcher.class).setup();
        Launcher launcher = controller.get();
        settle(launcher);
        ShortcutInfo shortcut = (ShortcutInfo) boundItem(launcher, 1);

        // Clicking the shortcut starts Mail, which is the launch that must be counted.
        findItemView(launcher.getWorkspace(), shortcut).performClick();
        assertEquals(mail, shadowOf(launcher).getNextStartedActivity().getComponent());
        controller.pause().stop().destroy();
        // Lets work queued by the first launcher finish before the second one starts.
        LauncherRobolectric.drainBackgroundThread();

        Launcher restarted = startLauncher();
        LauncherRobolectric.drainBackgroundThread();
        // The restarted launcher reports one launch with a positive time for the same intent, and
        // the stats.log file exists.
        assertEquals(1, restarted.getStats().launchCount(shortcut.intent));
        assertTrue(restarted.getStats().launchTime(shortcut.intent) > 0);
        assertTrue(context().getFileStreamPath("stats.log").exists());
    }

    @Test
    public void importsSmartFoldersOnce() {
        // Two apps fall into one smart-folder group and a third stands alone in another: the pair
        // becomes a folder and the single app a plain shortcut.
        installApp("com.google.android.gm", "com.google.android.gm.Main", "Gmail");
        installApp("com.google.android.youtube", "com.google.android.youtube.Main", "YouTube");
        installApp("com.whatsapp", "com.whatsapp.Main", "WhatsApp");
        Launcher launcher = startLauncher();

        FolderInfo google = null;
        ShortcutInfo social = null;
        for (ItemInfo item : boundItems(launcher.getWorkspace())) {
            if ("Google".contentEquals(item.title)) google = (FolderInfo) item;
            if ("WhatsApp".contentEquals(item.title)) social = (ShortcutInfo) item;
        }
        assertNotNull(google);
        assertEquals(2, google.contents.size());
        assertNotNull("a group of one app becomes a shortcut", social);
        // The folder_loaded_5 preference records that the import happened.
        assertTrue(context().getSharedPreferences("smart_folder", 0).getBoolean("folder_loaded_5", false));

        // a reload finds the folder with its apps inside, and imports nothing again
        context().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        settle(launcher);
        List<ItemInfo> reloaded = boundItems(launcher.getWorkspace());
        // Booster items are left out of the count. The folder and the shortcut are then the only
        // items, so a second import would show as extra items or doubled folder contents.
        assertEquals(2, reloaded.size() - countType(reloaded, LauncherSettings.Favorites.ITEM_TYPE_BOOSTER));
        for (ItemInfo item : reloaded) {
            if (item instanceof FolderInfo) assertEquals(2, ((FolderInfo) item).contents.size());
        }
    }

    /**
     * Counts the items of one itemType in a bound list.
     */
    private static int countType(List<ItemInfo> items, int type) {
        int n = 0;
        for (ItemInfo item : items) if (item.itemType == type) n++;
        return n;
    }

    @Test
    public void workspaceEditsChangeTheFavoritesRows() {
        ComponentName mail = installApp("com.example.mail", "com.example.mail.Main", "Mail");
        ComponentName maps = installApp("com.example.maps", "com.example.maps.Main", "Maps");
        Launcher launcher = startLauncher();
        AppInfo mailApp = findApp(launcher, mail);

        // Edits go straight to the database through the static helpers. The folder is added and
        // settled before its id is used as the container of the two shortcuts.
        ShortcutInfo added = mailApp.makeShortcut();
        LauncherAppsLoader.addItemToDatabase(context(), added, DESKTOP, 0, 3, 1, true);
        FolderInfo folder = new FolderInfo();
        folder.title = "Work";
        LauncherModelNew.addOrMoveItemInDatabase(context(), folder, DESKTOP, 0, 0, 2);
        settle(launcher);
        ShortcutInfo child = findApp(launcher, maps).makeShortcut();
        LauncherAppsLoader.addItemToDatabase(context(), child, folder.id, 0, 0, 0, true);
        LauncherAppsLoader.addItemToDatabase(context(), mailApp.makeShortcut(), folder.id, 0, 1, 0, true);
        // Moves the earlier shortcut from cell 3,1 to cell 1,2, and saves the screen order
        // reversed.
        LauncherModelNew.addOrMoveItemInDatabase(context(), added, DESKTOP, 0, 1, 2);
        ArrayList<Long> screens = new ArrayList<>(List.of(1L, 0L));
        launcher.getModel().updateWorkspaceScreenOrder(context(), "test", screens);
        settle(launcher);

        // A locale reload reads everything back from the database: the moved cell, the folder with
        // Maps first because it sits at cellX 0, and the reversed screen order.
        context().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        settle(launcher);
        ShortcutInfo moved = (ShortcutInfo) boundItem(launcher, added.id);
        assertEquals(1, moved.cellX);
        assertEquals(2, moved.cellY);
        FolderInfo work = (FolderInfo) boundItem(launcher, folder.id);
        assertEquals(2, work.contents.size());
        assertEquals(maps, work.contents.get(0).intent.getComponent());
        assertEquals(List.of(1L, 0L), launcher.getWorkspace().getScreenOrder());

        // Deleting the shortcut and the folder's contents removes the folder's row and its
        // children's rows. After another reload neither item is bound, and the app's own component
        // is unchanged.
        LauncherModelNew.deleteItemFromDatabase(context(), moved);
        LauncherModelNew.deleteFolderContentsFromDatabase(context(), work);
        settle(launcher);
        assertFalse(rowExists(added.id));
        assertFalse(rowExists(folder.id));
        assertFalse(rowExists(child.id));
        context().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        settle(launcher);
        assertNull(boundItem(launcher, added.id));
        assertNull(boundItem(launcher, folder.id));
        assertEquals(mail, mailApp.componentName);
    }
}
