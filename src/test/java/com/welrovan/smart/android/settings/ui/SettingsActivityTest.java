package com.welrovan.smart.android.settings.ui;

import static com.welrovan.smart.android.LauncherRobolectric.allAppsTitles;
import static com.welrovan.smart.android.LauncherRobolectric.context;
import static com.welrovan.smart.android.LauncherRobolectric.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.BubbleTextView;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherRobolectric;
import com.welrovan.smart.android.PagedViewIcon;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.SearchSettings;
import com.welrovan.smart.android.settings.ThemeSettings;
import com.welrovan.smart.android.widget.ColorSwatch;
import com.xw.repo.BubbleSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() {
        LauncherRobolectric.reset();
    }

    /** A device with the apps that the theme screen's preview rows show. */
    private static void installPreviewApps() {
        // Each app lives in its own package, so the six components differ even though all share
        // the activity name com.example.Main.
        for (String name : List.of("Alpha", "Beta", "Gamma", "Delta", "Omega", "Sigma")) {
            installApp("com.example." + name.toLowerCase(), "com.example.Main", name);
        }
    }

    private static SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps the entry of the settings list and returns the screen it shows. */
    private static Fragment openScreen(SettingsActivity settings, int entry) {
        ListView list = settings.findViewById(R.id.settings_list);
        shadowOf(list).performItemClick(entry);
        shadowOf(Looper.getMainLooper()).idle();
        // The screens load their app lists on the background thread, which is drained before the
        // screen is returned.
        LauncherRobolectric.drainBackgroundThread();
        return settings.getSupportFragmentManager().findFragmentById(R.id.content_settings);
    }

    private static RecyclerView appGrid(Fragment screen) {
        RecyclerView grid = screen.requireView().findViewById(R.id.app_grid);
        // Only attached children can be searched, so the grid is laid out at 480×2000; an app past
        // that height would not be found.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 2000);
        return grid;
    }

    private static View appRow(RecyclerView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.TVappName)).getText())) return row;
        }
        // The counts tell apart a grid that was not laid out from an app the adapter does not
        // hold.
        throw new AssertionError(name + " is not listed in " + grid.getChildCount() + " rows of " + grid.getAdapter().getItemCount());
    }

    @Test
    public void leadsToEachSettingsScreen() {
        installPreviewApps();
        SettingsActivity settings = openSettings();
        // Entries 1 and 2 share a fragment: entry 1 hides apps from the launcher and entry 2
        // excludes them from search.
        Class<?>[] screens = {ThemeSettingFragment.class, HideAppsFragment.class, HideAppsFragment.class,
                IconSizeFragment.class};
        for (int entry = 0; entry < screens.length; entry++) {
            assertEquals(screens[entry], openScreen(settings, entry).getClass());
            settings.getSupportFragmentManager().popBackStackImmediate();
            assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_list).getVisibility());
        }
    }

    @Test
    public void hiddenAppsLeaveTheLauncherAfterItReloads() {
        ComponentName mail = installApp("com.example.mail", "com.example.mail.Main", "Mail");
        ComponentName maps = installApp("com.example.maps", "com.example.maps.Main", "Maps");
        AppSettings.get(context()).setHiddenAppsList(List.of(maps.flattenToString()));
        ActivityController<Launcher> launcher = Robolectric.buildActivity(Launcher.class).setup();
        LauncherRobolectric.settle(launcher.get());
        // "Launcher Settings" and "Themes" are the launcher's own entries; Maps is missing because
        // it was hidden before start.
        assertEquals(List.of("Launcher Settings", "Mail", "Themes"), allAppsTitles(launcher.get()));

        SettingsActivity settings = openSettings();
        RecyclerView grid = appGrid(openScreen(settings, 1));
        assertTrue("hidden apps are listed checked", ((CheckBox) appRow(grid, "Maps").findViewById(R.id.CBappSelect)).isChecked());
        // Tapping toggles a row: Mail becomes checked and Maps unchecked, so the saved list
        // becomes Mail alone.
        appRow(grid, "Mail").performClick();
        appRow(grid, "Maps").performClick();
        settings.findViewById(R.id.btn_hide).performClick();

        assertEquals(List.of(mail.flattenToString()), AppSettings.get().getHiddenAppsList());
        // The launcher only reloads its apps on resume.
        launcher.pause().resume();
        LauncherRobolectric.settle(launcher.get());
        assertEquals(List.of("Launcher Settings", "Maps", "Themes"), allAppsTitles(launcher.get()));
    }

    @Test
    public void excludeModeFillsSearchSettingsAndCancelKeepsAll() {
        installApp("com.example.mail", "com.example.mail.Main", "Mail");
        LauncherRobolectric.startLauncher();
        SettingsActivity settings = openSettings();
        RecyclerView grid = appGrid(openScreen(settings, 2));
        appRow(grid, "Mail").performClick();
        settings.findViewById(R.id.btn_cancel).performClick();
        // Cancel saves nothing, although Mail had been checked.
        assertEquals(List.of(), SearchSettings.get().excludeAppInSearch());

        grid = appGrid(openScreen(settings, 2));
        appRow(grid, "Mail").performClick();
        settings.findViewById(R.id.btn_hide).performClick();
        assertEquals(List.of("com.example.mail/com.example.mail.Main"), SearchSettings.get().excludeAppInSearch());
        // Excluding from search leaves the hidden list untouched.
        assertEquals(List.of(), AppSettings.get().getHiddenAppsList());
    }

    @Test
    public void iconSizeSliderSavesAndResizesThePreview() {
        AppSettings.get(context()).setIconSizeModifier(0.9f);
        SettingsActivity settings = openSettings();
        Fragment screen = openScreen(settings, 3);
        BubbleSeekBar slider = screen.requireView().findViewById(R.id.seek_icon_size);
        PagedViewIcon preview = screen.requireView().findViewById(R.id.icon1);
        assertEquals(90 - 70, slider.getProgress());

        slider.setProgress(120f);
        assertEquals(1.2f, AppSettings.get().getIconSizeModifier(), 0.001f);
        int normal = com.welrovan.smart.android.Utilities.getIconSize(context());
        // The preview scales with integer arithmetic: an icon size of 48 gives 48 × 120 / 100 =
        // 57.
        assertEquals(normal * 120 / 100, preview.getCompoundDrawables()[1].getBounds().width());

        // notification access is off: the row asks for it
        screen.requireView().findViewById(R.id.lin_general_notification).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void themeScreenStoresColoursAndShadowsThatThemeSettingsReads() {
        installPreviewApps();
        SettingsActivity settings = openSettings();
        Fragment screen = openScreen(settings, 0);
        ThemeSettings theme = ThemeSettings.get(context());
        CheckBox pagerShadow = screen.requireView().findViewById(R.id.cb__theme_pager_label_is_shadow);
        assertFalse(pagerShadow.isChecked());

        screen.requireView().findViewById(R.id.lin_theme_pager_label_is_shadow).performClick();
        assertTrue(theme.isShadowPagerDrawer());

        ColorSwatch swatch = screen.requireView().findViewById(R.id.vw_color_effect_select);
        swatch.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 3 of the picker is the colour asserted below; the label shows it as hex without the
        // alpha byte.
        shadowOf(picker).clickOnItem(3);
        assertEquals(0xFFE53935, theme.effectSelectColor());
        assertEquals("#E53935", ((TextView) screen.requireView().findViewById(R.id.tvsub_theme_effect_select)).getText().toString());

        // shown again from what was stored
        settings.getSupportFragmentManager().popBackStackImmediate();
        Fragment again = openScreen(settings, 0);
        assertTrue(((CheckBox) again.requireView().findViewById(R.id.cb__theme_pager_label_is_shadow)).isChecked());
        assertEquals(0xFFE53935, ((ColorSwatch) again.requireView().findViewById(R.id.vw_color_effect_select)).getColor());
        // A key that was never set returns the given default.
        assertEquals(Color.WHITE, theme.getColor("never_set", Color.WHITE));

        theme.setWorkspaceAppTextColor(0xFF43A047);
        theme.setBadgeTextColor(0xFF9E9E9E);
        assertEquals(0xFF43A047, theme.getWorkspaceAppTextColor());
        assertEquals(0xFF9E9E9E, theme.getBadgeTextColor());
    }

    @Test
    public void themeScreenOpensOnADeviceWithFewerAppsThanPreviewIcons() {
        installApp("com.example.mail", "com.example.mail.Main", "Mail");
        // With only one app installed, the theme screen must still open.
        assertEquals(ThemeSettingFragment.class, openScreen(openSettings(), 0).getClass());
    }

    private static void pickColour(View screen, int swatch, int choice) {
        // Opens the swatch's picker dialog and chooses an item by its index.
        screen.findViewById(swatch).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
    }

    @Test
    // a screen tall enough for the default desktop layout, which holds the theme catalogue's icon
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void themeScreenColoursAndShadowShowOnTheHomeScreenOnReturn() {
        installPreviewApps();
        ActivityController<Launcher> launcher = LauncherRobolectric.startLauncherController();
        View screen = openScreen(openSettings(), 0).requireView();
        // Choice 6 of this picker is checked below as 0xFF43A047, and choice 2 of the badge picker
        // as 0xFF9E9E9E.
        pickColour(screen, R.id.vw_color_workspace_label_text, 6);
        pickColour(screen, R.id.vw_color_badge_icon_color, 2);
        screen.findViewById(R.id.lin_theme_workspace_label_is_shadow).performClick();

        launcher.pause().resume();
        LauncherRobolectric.settle(launcher.get());
        BubbleTextView label = (BubbleTextView) launcher.get().getWorkspace().getThemeView();
        assertEquals(0xFF43A047, label.getCurrentTextColor());
        assertTrue(label.getShadowRadius() > 0);

        // Only an unread count makes the label draw a badge.
        label.setUnreadNum(3);
        Bitmap drawn = Bitmap.createBitmap(label.getWidth(), label.getHeight(), Bitmap.Config.ARGB_8888);
        label.draw(new Canvas(drawn));
        float density = label.getResources().getDisplayMetrics().density;
        // The top icon is centred, so its right edge is (width + icon width) / 2; an 80 px label
        // with a 48 px icon gives 64.
        int badgeEnd = (label.getWidth() + label.getCompoundDrawables()[1].getBounds().width()) / 2;
        // The sample lies 3 dp in from that edge and 9 dp below the top padding, inside the badge;
        // at mdpi that is 3 px and 9 px.
        assertEquals(0xFF9E9E9E, drawn.getPixel(badgeEnd - Math.round(3 * density), label.getPaddingTop() + Math.round(9 * density)));
    }
}
