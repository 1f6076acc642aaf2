/*
 * Checks the launcher's themes strip in three states. Opening all apps with no theme packages
 * installed hides the strip. With two packages installed, only the one whose theme.json has isPro
 * 1 is listed. Tapping that entry starts ThemeDetailActivity with the theme as an extra, and a
 * like on that screen is counted; the strip's more button starts ThemesActivity.
 * installThemePackage fakes a package through the Robolectric package manager shadow, and waitFor
 * polls, because the strip's content arrives after the click.
 */
package com.welrovan.smart.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.ItemInfo;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherRobolectric;
import com.welrovan.smart.android.LauncherSettings;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;
import com.welrovan.smart.android.settings.ui.ThemeDetailActivity;
import com.welrovan.smart.android.settings.ui.ThemesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ThemesLayoutTest {

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from whatever reset gives rather than what an
        // earlier test left behind.
        LauncherRobolectric.reset();
    }

    /** Installs a theme package: an activity that applies it, and its assets/theme.json. */
    private static void installThemePackage(String pkg, String themeJson) throws Exception {
        // The package gets an activity that carries the apply-theme filter. It is added to the
        // shadow before addIntentFilterForActivity, which attaches the filter to that component.
        ComponentName cn = new ComponentName(pkg, pkg + ".ApplyTheme");
        ShadowPackageManager pm = shadowOf(LauncherRobolectric.context().getPackageManager());
        pm.addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter("com.welrovan.smart.android.intent.action.APPLY_THEME");
        // The default category lets an implicit intent with this action resolve to the activity,
        // as startActivity requires.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(cn, filter);
        // One file per package in the cache directory, so the two installs in the test do not
        // overwrite each other.
        File apk = new File(LauncherRobolectric.context().getCacheDir(), pkg + ".apk");
        // Closing the stream writes the zip's central directory. Without that the file is not a
        // readable zip when the AssetManager opens it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/theme.json"));
            zip.write(themeJson.getBytes(StandardCharsets.UTF_8));
        }
        // Resources built over the zip are stored in the shadow's static map under the package
        // name. A lookup of that package's resources can then open assets/theme.json.
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        ShadowPackageManager.resources.put(pkg, new Resources(assets, null, null));
    }

    /**
     * Clicks the view of every hotseat item whose type is ITEM_TYPE_ALL_APPS. If there is none,
     * nothing is clicked and later waits just run out.
     */
    private static void openAllApps(Launcher launcher) {
        for (ItemInfo item : LauncherRobolectric.boundItems(launcher.getHotseat())) {
            if (item.itemType == LauncherSettings.Favorites.ITEM_TYPE_ALL_APPS) {
                LauncherRobolectric.findItemView(launcher.getHotseat(), item).performClick();
            }
        }
    }

    private static void waitFor(Launcher launcher, BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 20 ms each, about two seconds plus settle time. It returns quietly
        // when the condition never holds, so callers assert on it afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            LauncherRobolectric.settle(launcher);
        }
    }

    @Test
    public void showsTheInstalledProThemesOpensOneToLikeOrTheCatalogueAndHidesWithoutAny() throws Exception {
        Launcher launcher = LauncherRobolectric.startLauncher();
        ThemesLayout strip = launcher.findViewById(R.id.themes_layout);
        RecyclerView list = strip.findViewById(R.id.recyclerView);
        // Forced visible first, so that the GONE check shows the layout hid the strip itself
        // rather than starting out hidden.
        strip.setVisibility(View.VISIBLE);
        openAllApps(launcher);
        waitFor(launcher, () -> strip.getVisibility() == View.GONE);
        assertEquals(View.GONE, strip.getVisibility());

        installThemePackage("com.welrovan.smart.theme.neon", "{\"name\":\"Neon Pro\",\"isPro\":1,\"creator\":\"Aria Studio\"}");
        installThemePackage("com.welrovan.smart.theme.plain", "{\"name\":\"Plain\",\"isPro\":0}");
        // Going back and opening all apps again makes the strip load once more, now with both
        // packages installed.
        launcher.onBackPressed();
        openAllApps(launcher);
        // A laid-out child is needed before getChildAt(0) can be read.
        waitFor(launcher, () -> list.getChildCount() > 0);

        assertEquals(View.VISIBLE, strip.getVisibility());
        // Two packages are installed but one item is expected: the package with isPro 0 is left
        // out.
        assertEquals(1, list.getAdapter().getItemCount());
        View item = list.getChildAt(0);
        assertEquals("Neon Pro", ((TextView) item.findViewById(R.id.tv_theme_name)).getText().toString());
        item.performClick();
        // getNextStartedActivity removes the intent from the shadow's queue. The later call
        // therefore sees only the activity started by the more button.
        Intent detail = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ThemeDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("com.welrovan.smart.theme.neon",
                ((DyThemeEntity) detail.getSerializableExtra(ThemeDetailActivity.EXTRA_THEME)).getPackageName());
        // the detail screen is the catalogue's first screen in a new process: a like is counted
        LauncherRobolectric.reset();
        // Built from the very intent the click produced, so the screen gets the same theme extra.
        // setup() takes it through create, start and resume.
        ThemeDetailActivity screen = Robolectric.buildActivity(ThemeDetailActivity.class, detail).setup().get();
        screen.findViewById(R.id.btn_theme_like).performClick();
        // The launcher is passed only so that waitFor can settle between checks while the like
        // completes.
        waitFor(launcher, () -> screen.getTheme().getLiked());
        assertTrue(screen.getTheme().getLiked());
        assertEquals(1, screen.getTheme().getLikes());
        strip.findViewById(R.id.btn_side_more).performClick();
        assertEquals(ThemesActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // Runs what is still queued on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
