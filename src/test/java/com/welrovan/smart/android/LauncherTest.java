/*
 * Checks what the launcher binds when it starts: the all-apps button in the hotseat on an empty
 * database, workspace and folder items read from seeded favorites rows, with hidden or uninstalled
 * apps dropped, and the name order of the all-apps list. setUp resets process-wide state before
 * each test. Each test then seeds apps, settings and rows through LauncherRobolectric, starts the
 * launcher, which settles the model, and only after that checks the bound views and the database.
 */
package com.welrovan.smart.android;

import static com.welrovan.smart.android.LauncherRobolectric.allAppsTitles;
import static com.welrovan.smart.android.LauncherRobolectric.boundItems;
import static com.welrovan.smart.android.LauncherRobolectric.context;
import static com.welrovan.smart.android.LauncherRobolectric.findItemView;
import static com.welrovan.smart.android.LauncherRobolectric.insertFavorite;
import static com.welrovan.smart.android.LauncherRobolectric.insertScreen;
import static com.welrovan.smart.android.LauncherRobolectric.rowExists;
import static com.welrovan.smart.android.LauncherRobolectric.installApp;
import static com.welrovan.smart.android.LauncherRobolectric.startLauncher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.view.View;

import com.welrovan.smart.android.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() {
        // Static singletons outlive a single test in the same JVM, so without this a test would
        // see the model, provider and settings left by the test before it.
        LauncherRobolectric.reset();
    }

    @Test
    public void startsOnEmptyDatabaseWithAllAppsButtonInHotseat() {
        Launcher launcher = startLauncher();

        // The expected rank is taken from the device profile rather than a constant, so the check
        // follows whatever grid the configuration picks.
        DeviceProfile grid = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile();
        ShortcutInfo allApps = null;
        // Scans every item tagged in the hotseat; if more than one has the all-apps type, the last
        // one found is kept.
        for (ItemInfo item : boundItems(launcher.getHotseat())) {
            if (item.itemType == LauncherSettings.Favorites.ITEM_TYPE_ALL_APPS) allApps = (ShortcutInfo) item;
        }
        assertNotNull("the hotseat shows the all-apps button", allApps);
        // For this hotseat item the screenId field carries its rank in the hotseat.
        assertEquals(grid.hotseatAllAppsRank, allApps.screenId);
        assertEquals("Apps", allApps.title.toString());
        assertTrue(launcher.getWorkspace().getPageCount() >= 1);

        // The click goes to the actual view bound to the item, found by identity, so the test
        // covers the click path and not only the model.
        View button = findItemView(launcher.getHotseat(), allApps);
        button.performClick();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.all_apps).getVisibility());
    }

    @Test
    public void bindsHomeScreenFromFavoritesDatabase() {
        // Four apps are installed; the fifth component, gone, is never installed.
        ComponentName mail = installApp("com.example.mail", "com.example.mail.Main", "Mail");
        ComponentName maps = installApp("com.example.maps", "com.example.maps.Main", "Maps");
        ComponentName news = installApp("com.example.news", "com.example.news.Main", "News");
        ComponentName secret = installApp("com.example.secret", "com.example.secret.Main", "Secret");
        ComponentName gone = new ComponentName("com.example.gone", "com.example.gone.Main");
        // The hidden list holds flattened component names; Secret is installed but hidden.
        AppSettings.get(context()).setHiddenAppsList(Collections.singletonList(secret.flattenToString()));
        insertScreen(10, 0);
        insertScreen(11, 1);
        // The rows are: Mail on screen 10 at cell (1, 1); a folder with id 2 on screen 11; Maps
        // and News with container 2, the folder's id, so they belong to it; Secret and Gone on
        // screen 10.
        long desktop = LauncherSettings.Favorites.CONTAINER_DESKTOP;
        insertFavorite(1, "Mail", mail, 0, desktop, 10, 1, 1);
        insertFavorite(2, "Folder", null, LauncherSettings.Favorites.ITEM_TYPE_FOLDER, desktop, 11, 0, 0);
        insertFavorite(3, "Maps", maps, 0, 2, 0, 0, 0);
        insertFavorite(4, "News", news, 0, 2, 0, 1, 0);
        insertFavorite(5, "Secret", secret, 0, desktop, 10, 2, 2);
        insertFavorite(6, "Gone", gone, 0, desktop, 10, 3, 3);

        Launcher launcher = startLauncher();

        List<ItemInfo> bound = boundItems(launcher.getWorkspace());
        ShortcutInfo mailItem = null;
        FolderInfo folder = null;
        for (ItemInfo item : bound) {
            if (item.id == 1) mailItem = (ShortcutInfo) item;
            if (item.id == 2) folder = (FolderInfo) item;
            // This is checked for every bound item, not only the first.
            assertTrue("hidden and missing apps are not bound", item.id != 5 && item.id != 6);
        }
        assertNotNull(mailItem);
        assertEquals(10, mailItem.screenId);
        CellLayout.LayoutParams lp = (CellLayout.LayoutParams) findItemView(launcher.getWorkspace(), mailItem).getLayoutParams();
        assertEquals(1, lp.cellX);
        assertEquals(1, lp.cellY);
        assertNotNull(folder);
        assertEquals(11, folder.screenId);
        // The folder has two children, Maps and News, which are the rows whose container is 2.
        assertEquals(2, folder.contents.size());
        // The folder's view must sit directly inside the page of screen 11, not on another page.
        assertEquals(launcher.getWorkspace().getScreenWithId(11), findItemView(launcher.getWorkspace(), folder).getParent());
        assertTrue(rowExists(1));
        // The load deletes the rows of the hidden and the uninstalled app, while row 1 stays.
        assertTrue("the hidden app's row is deleted", !rowExists(5));
        assertTrue("the missing app's row is deleted", !rowExists(6));
    }

    @Test
    public void bindsAllAppsSortedByName() {
        installApp("com.example.zeta", "com.example.zeta.Main", "Zeta");
        installApp("com.example.alpha", "com.example.alpha.Main", "Alpha");
        installApp("com.example.mike", "com.example.mike.Main", "Mike");

        Launcher launcher = startLauncher();

        // The three installed apps merge with two entries the test does not install, and the list
        // is in alphabetical order: Alpha, Launcher Settings, Mike, Themes, Zeta.
        assertEquals(List.of("Alpha", "Launcher Settings", "Mike", "Themes", "Zeta"), allAppsTitles(launcher));
    }
}
