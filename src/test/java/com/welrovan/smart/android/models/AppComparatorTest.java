/*
 * Checks the four app orderings against three fake apps installed before the launcher starts.
 * Launch counts, launch times and install times are set so that each comparator gives a different
 * order. Every sort works on a copy, so the same list feeds all four checks.
 */
package com.welrovan.smart.android.models;

import static com.welrovan.smart.android.LauncherRobolectric.installApp;
import static com.welrovan.smart.android.LauncherRobolectric.startLauncher;
import static org.junit.Assert.assertEquals;


import com.welrovan.smart.android.AppInfo;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherRobolectric;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppComparatorTest {

    @Before
    public void setUp() {
        LauncherRobolectric.reset();
    }

    /**
     * Sorts a copy so the shared list keeps its order, then returns the titles in sorted order for
     * comparison.
     */
    private static List<String> sorted(List<AppInfo> apps, Comparator<AppInfo> order) {
        List<AppInfo> copy = new ArrayList<>(apps);
        copy.sort(order);
        List<String> titles = new ArrayList<>();
        for (AppInfo app : copy) titles.add(app.title.toString());
        return titles;
    }

    @Test
    public void sortsByNameLaunchesRecencyAndInstallTime() throws InterruptedException {
        installApp("com.example.gamma", "com.example.gamma.Main", "Gamma");
        installApp("com.example.alpha", "com.example.alpha.Main", "Alpha");
        installApp("com.example.beta", "com.example.beta.Main", "Beta");
        Launcher launcher = startLauncher();
        LauncherRobolectric.drainBackgroundThread(); // the launch statistics are loaded
        List<AppInfo> apps = new ArrayList<>(launcher.getModel().mBgAllAppsList.data);
        // Only the test apps are kept; every other entry from the model's list is dropped.
        apps.removeIf(app -> !app.componentName.getPackageName().startsWith("com.example."));
        AppInfo alpha = apps.get(0), beta = apps.get(1), gamma = apps.get(2);

        // Beta is launched twice, Gamma once and Alpha never, which gives Beta, Gamma, Alpha when
        // ordered by launch count.
        launcher.getStats().recordLaunch(beta.intent);
        launcher.getStats().recordLaunch(beta.intent);
        // Moving the shadow clock forward and sleeping briefly puts Gamma's launch after both of
        // Beta's, so Gamma comes first when ordered by recency.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Thread.sleep(20);
        launcher.getStats().recordLaunch(gamma.intent);
        // Beta's install time of 0 counts as unknown and sorts first; of the other two, 300 is
        // newer than 100, so Alpha comes before Gamma.
        alpha.firstInstallTime = 300;
        beta.firstInstallTime = 0;
        gamma.firstInstallTime = 100;

        assertEquals(List.of("Alpha", "Beta", "Gamma"), sorted(apps, AppComparator.getAppNameComparator()));
        assertEquals(List.of("Beta", "Gamma", "Alpha"), sorted(apps, AppComparator.getAppLaunchMostComparator(launcher)));
        assertEquals(List.of("Gamma", "Beta", "Alpha"), sorted(apps, AppComparator.getAppLaunchRecentComparator(launcher)));
        assertEquals("unknown install times first, then newest first",
                List.of("Beta", "Alpha", "Gamma"), sorted(apps, AppComparator.getAppInstallTimeComparator()));
    }
}
