/*
 * Checks that ThemeFactory loads a theme from the package named in the icon-pack setting, taking
 * that package's selection colour and light flag, and falls back to the default pack when the
 * package is missing. It also checks that launcher icons get the launcher shape unless the system
 * theme is chosen. installThemePackage registers a package together with a Resources object that
 * answers lookups by name, and loadTheme writes the setting and waits for the factory's first
 * load. LauncherRobolectric.reset clears state between the two halves of each test.
 */
package com.welrovan.smart.android.diy.themepack;

import static com.welrovan.smart.android.LauncherRobolectric.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.welrovan.smart.android.AppInfo;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherRobolectric;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.ThemeSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ThemeFactoryTest {
    private static final String PACK = "com.example.theme";

    @Before
    public void setUp() {
        LauncherRobolectric.reset();
    }

    /** An installed theme package whose resources name a dark theme with its own selection colour. */
    private static void installThemePackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACK;
        shadowOf(context().getPackageManager()).installPackage(info);
        Resources own = context().getResources();
        // Robolectric's package manager hands out this Resources object for the package, so the
        // theme code resolves its values through the overrides below.
        ShadowPackageManager.resources.put(PACK,
                new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String defType, String defPackage) {
                        // Returning 0 means not found. Only the two names, each with its type and
                        // only in this package, resolve, to ids 1 and 2.
                        if (!PACK.equals(defPackage)) return 0;
                        if (name.equals("effect_select") && defType.equals("color")) return 1;
                        if (name.equals("is_light") && defType.equals("bool")) return 2;
                        return 0;
                    }

                    @Override
                    public int getColor(int id, Theme theme) {
                        // Any id other than 1 is passed to the real resources.
                        return id == 1 ? 0xFF123456 : super.getColor(id, theme);
                    }

                    @Override
                    public boolean getBoolean(int id) {
                        // Id 2 answers false for is_light, which marks the theme as dark.
                        return id == 2 ? false : super.getBoolean(id);
                    }
                });
    }

    private static ThemeFactory loadTheme(String pack) {
        AppSettings.get(context()).setIconPack(pack, "package");
        ThemeFactory factory = ThemeFactory.get(context());
        // Waiting for the first load makes the settings read afterwards reflect it.
        factory.ensureInitialLoadComplete();
        return factory;
    }

    @Test
    public void loadsTheNamedPackAndFallsBackToTheDefault() {
        installThemePackage();
        ThemeFactory factory = loadTheme(PACK);
        assertEquals(0xFF123456, ThemeSettings.get().effectSelectColor());
        assertFalse(factory.getTheme().isLight);
        // A dark theme also turns the application's night mode on.
        assertEquals(UiModeManager.MODE_NIGHT_YES,
                shadowOf(context().getSystemService(UiModeManager.class)).getApplicationNightMode());

        LauncherRobolectric.reset();
        // No package of this name is installed, so loading falls back: the setting is rewritten to
        // the default pack, the selection colour becomes blue and the theme is light.
        factory = loadTheme("com.example.gone");
        assertEquals(AppSettings.DEFAULT_ICON_PACK, AppSettings.get().getIconPack());
        assertEquals(Color.BLUE, ThemeSettings.get().effectSelectColor());
        assertTrue(factory.getTheme().isLight);
    }

    private static Bitmap launcherIconOf(ComponentName app) {
        Launcher launcher = LauncherRobolectric.startLauncher();
        for (AppInfo info : launcher.getModel().mBgAllAppsList.data) {
            if (info.componentName.equals(app)) return info.iconBitmap;
        }
        // Fails the test when the app is not in the model's all-apps list.
        throw new AssertionError(app + " not loaded");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void iconsTakeTheLauncherShapeUnlessTheSystemThemeIsOn() {
        ComponentName app = LauncherRobolectric.installApp("com.example.mail", "com.example.mail.Main", "Mail");
        Bitmap shaped = launcherIconOf(app);
        int size = Utilities.getIconSize(context());
        assertEquals(size, shaped.getWidth());
        // The corner pixel (0,0) must be fully transparent, while the centre pixel at (size/2,
        // size/2) must be drawn.
        assertEquals("the rounded shape leaves the corner empty", 0, Color.alpha(shaped.getPixel(0, 0)));
        assertTrue(Color.alpha(shaped.getPixel(size / 2, size / 2)) > 0);

        LauncherRobolectric.reset();
        // With the system theme chosen, the icon keeps the same size, but its pixels must differ
        // from the shaped icon.
        AppSettings.get(context()).setIconPack(BaseThemeHelper.SYSTEM_THEME, "package");
        Bitmap plain = launcherIconOf(app);
        assertEquals(size, plain.getWidth());
        assertFalse(plain.sameAs(shaped));
    }
}
