/*
 * Exercises the transition-effect panel that a long press on the workspace opens, on the launcher
 * set up by LauncherRobolectric. Tests advance the main looper clock by fixed amounts so the
 * panel's show and hide and the effect preview's page scrolls complete. They drain the background
 * thread so the panel's thumbnail work finishes.
 */
package com.welrovan.smart.android;

import static com.welrovan.smart.android.LauncherRobolectric.context;
import static com.welrovan.smart.android.LauncherRobolectric.insertFavorite;
import static com.welrovan.smart.android.LauncherRobolectric.insertScreen;
import static com.welrovan.smart.android.LauncherRobolectric.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EffectLayoutContainerTest {

    @Before
    public void setUp() {
        LauncherRobolectric.reset();
    }

    @Test
    public void pickingAnEffectAppliesSavesMarksAndPreviewsIt() {
        ComponentName mail = installApp("com.example.mail", "com.example.mail.Main", "Mail");
        // Two screens give the preview a page to scroll to and back from.
        insertScreen(10, 0);
        insertScreen(11, 1);
        insertFavorite(1, "Mail", mail, 0, LauncherSettings.Favorites.CONTAINER_DESKTOP, 10, 0, 0);
        insertFavorite(2, "Mail", mail, 0, LauncherSettings.Favorites.CONTAINER_DESKTOP, 11, 0, 0);
        Launcher launcher = LauncherRobolectric.startLauncher();
        Workspace workspace = launcher.getWorkspace();

        workspace.performLongClick();
        LauncherRobolectric.drainBackgroundThread();
        View panel = launcher.findViewById(R.id.effect_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        LinearLayout strip = launcher.findViewById(R.id.lin_effect);
        // The strip has one child per entry of the effect values array, and the first child is the
        // current effect at the start.
        String[] effects = context().getResources().getStringArray(R.array.transition_effect_values_n);
        assertEquals(effects.length, strip.getChildCount());
        assertTrue("the current effect is marked", strip.getChildAt(0).isSelected());

        // Picking the second entry sets the workspace effect to "fade", saves it in AppSettings
        // and moves the selection mark.
        strip.getChildAt(1).performClick();
        assertEquals("fade", workspace.getEffectName());
        assertEquals("fade", AppSettings.get().getDesktopEffect());
        assertTrue(strip.getChildAt(1).isSelected());
        assertFalse(strip.getChildAt(0).isSelected());

        // After 300 ms the preview has scrolled to page 1; 1050 ms later it has returned to page
        // 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("the preview scrolls a page", 1, workspace.getCurrentPage());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1050));
        assertEquals("and back", 0, workspace.getCurrentPage());

        // Back closes the panel, and 400 ms lets its hide finish.
        launcher.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void panelOpensBeforeItsThumbnailsAreBuilt() {
        // the thumbnails are still being built on the background thread when the user opens it
        CountDownLatch building = new CountDownLatch(1);
        // Occupies the io thread until the latch opens, so work queued there afterwards waits
        // while the launcher starts and the panel opens.
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            try {
                building.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        Launcher launcher;
        try {
            launcher = LauncherRobolectric.startLauncher();
            launcher.getWorkspace().performLongClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        } finally {
            building.countDown();
        }
        // Once the queued work has run, the panel is still shown and the current effect is marked.
        LauncherRobolectric.drainBackgroundThread();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.effect_container).getVisibility());
        LinearLayout strip = launcher.findViewById(R.id.lin_effect);
        assertTrue(strip.getChildAt(0).isSelected());
    }

    @Test
    public void panelShownAgainDuringItsHideStaysShown() {
        Launcher launcher = LauncherRobolectric.startLauncher();
        LauncherRobolectric.drainBackgroundThread();
        Workspace workspace = launcher.getWorkspace();
        View panel = launcher.findViewById(R.id.effect_container);
        workspace.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        // long-pressed again right after going back, while the hide still runs
        launcher.onBackPressed();
        // The second long press comes before the hide's 400 ms have passed. The panel must end
        // visible instead of being finished off by the earlier hide.
        workspace.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, panel.getVisibility());
    }
}
