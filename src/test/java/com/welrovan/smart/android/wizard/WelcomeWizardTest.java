/*
 * Checks the prompts and notifications that WelcomeWizard drives at launch. installOtherHome adds
 * a higher-priority home activity so that HomeUtils.isDefaultSet is false, and removing that
 * activity makes it true again. With these two states the tests check several things: each call to
 * onLoadComplete shows at most one dialog; the set-default reminder notification changes the
 * Settings badge in all apps and is cancelled later; and the desktop's theme icon shines only
 * while the theme server has something newer than the catalogue. latestDialogMessage and
 * settingsBadge read the resulting UI state; settingsBadge settles the launcher first.
 */
package com.welrovan.smart.android.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.GridView;

import com.welrovan.smart.android.AppInfo;
import com.welrovan.smart.android.BubbleTextView;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherRobolectric;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.blur.ShineDrawable;
import com.welrovan.smart.android.config.HomeUtils;
import com.welrovan.smart.android.dytheme.ThemeTestSupport;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.settings.ui.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import themeserver.ThemeServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeWizardTest {
    private Context context;

    @Before
    public void setUp() {
        LauncherRobolectric.reset();
        // Read after reset, so every test uses the context that reset leaves.
        context = LauncherRobolectric.context();
    }

    /** Another home app, which the system prefers: the launcher is then not the default home. */
    private void installOtherHome() {
        ComponentName other = new ComponentName("com.other.home", "com.other.home.Home");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With priority 100 the other home wins; the test asserts straight after installing it
        // that isDefaultSet is false.
        filter.setPriority(100);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(other, filter);
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that exists but is no longer showing counts as none, so a dismissed prompt
        // gives null.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void launchPromptsShowAtMostOneDialogALaunch() {
        installOtherHome();
        assertTrue(!HomeUtils.isDefaultSet(context));
        Launcher first = LauncherRobolectric.startLauncher();
        assertNull("no prompt on the first launch", latestDialogMessage());

        // onLoadComplete returns true when it shows a prompt. Here, as not the default home, that
        // prompt must be the set-default one.
        assertTrue(WelcomeWizard.onLoadComplete(first));
        assertEquals(context.getString(R.string.dialog_setdefault_message), latestDialogMessage());
        // Dismissed so the next checks do not still see this dialog showing.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // the third launch on, as the default home, with the lock on and its service off
        shadowOf(context.getPackageManager()).removeActivity(new ComponentName("com.other.home", "com.other.home.Home"));
        assertTrue(HomeUtils.isDefaultSet(context));
        ShadowSettings.setCanDrawOverlays(true);
        // commit writes synchronously, so the flag is stored before LockSetting.init reads it. The
        // assertion that follows confirms it was picked up.
        context.getSharedPreferences("_pref_screenlock", Context.MODE_PRIVATE).edit().putBoolean("_pref_lockscreen_enabled", true).commit();
        LockSetting.init(context);
        assertTrue(LockSetting.get().isLockScreenEnable());
        // This call is expected to show nothing; the following call must show the accessibility
        // prompt.
        assertTrue("the first two launches only count", !WelcomeWizard.onLoadComplete(first));
        assertTrue(WelcomeWizard.onLoadComplete(first));
        assertEquals(context.getString(R.string.dialog_accessibility_message), latestDialogMessage());
        // Clears the latest dialog, so the null check below tests the new call and not the
        // accessibility dialog.
        ShadowAlertDialog.reset();
        // shown once in 18 hours: no other prompt is due now
        assertTrue(!WelcomeWizard.onLoadComplete(first));
        assertNull(latestDialogMessage());
    }

    private static int settingsBadge(Launcher launcher) {
        LauncherRobolectric.settle(launcher);
        GridView apps = launcher.findViewById(R.id.apps_list);
        // Walks the all-apps adapter for the Settings activity and returns its unreadNum. If
        // Settings is absent, it fails with an AssertionError instead of returning a value.
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            AppInfo app = (AppInfo) apps.getAdapter().getItem(i);
            if (SettingsActivity.class.getName().equals(app.componentName.getClassName())) return app.unreadNum;
        }
        throw new AssertionError("Settings is not in all apps");
    }

    @Test
    public void setDefaultReminderAsksPermissionPostsAndCancels() {
        installOtherHome();
        Launcher launcher = LauncherRobolectric.startLauncher();
        // Starting the launcher alone is expected to ask for POST_NOTIFICATIONS with request code
        // 11.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(11, shadowOf(launcher).getLastRequestedPermission().requestCode);
        NotificationManager nm = context.getSystemService(NotificationManager.class);

        // The permission is granted first; showNotification is then expected to post and return
        // true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(WelcomeWizard.showNotification(launcher));
        Notification reminder = shadowOf(nm).getNotification(234);
        assertNotNull(reminder);
        assertEquals(context.getString(R.string.setting_title_home), shadowOf(reminder).getContentTitle().toString());
        // The reminder's content intent carries setDefault 1; the default of 0 would show that the
        // extra is missing.
        assertEquals(1, shadowOf(reminder.contentIntent).getSavedIntent().getIntExtra("setDefault", 0));
        // While the reminder is posted, the Settings entry is expected to show a badge of -2.
        assertEquals(-2, settingsBadge(launcher));

        shadowOf(context.getPackageManager()).removeActivity(new ComponentName("com.other.home", "com.other.home.Home"));
        // The other home is gone, so the launcher is now the default and the reminder must be
        // cancelled, with the badge back at 0.
        WelcomeWizard.onlyHomeNotification(launcher);
        assertNull(shadowOf(nm).getNotification(234));
        assertEquals(0, settingsBadge(launcher));
    }

    private static boolean themeIconShines(Launcher launcher) {
        // The background thread is drained before the icon is read, so a shine set there is
        // already applied.
        LauncherRobolectric.drainBackgroundThread();
        BubbleTextView themes = (BubbleTextView) launcher.getWorkspace().getThemeView();
        assertNotNull("the desktop has the theme catalogue's icon", themes);
        // getCompoundDrawables gives left, top, right and bottom; index 1 is the drawable above
        // the label.
        return themes.getCompoundDrawables()[1] instanceof ShineDrawable;
    }

    @Test
    // a screen tall enough for the default desktop layout, which holds the theme catalogue's icon
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void aThemeNewerThanTheCataloguesOnTheServerShinesTheDesktopsThemeIcon() throws Exception {
        // The server runs for both launches and is stopped in finally, even when an assertion
        // fails.
        ThemeServer server = ThemeTestSupport.startServer();
        try {
            assertTrue("the catalogue holds nothing yet: the server's themes are newer",
                    themeIconShines(LauncherRobolectric.startLauncher()));

            // a day later, the catalogue holds the server's newest theme
            context.getSharedPreferences("_welcome", Context.MODE_PRIVATE).edit()
                    .putLong("last_theme_time", System.currentTimeMillis() - 25 * 3600000L).commit();
            // The value written above is 25 × 3,600,000 = 90,000,000 ms before now, just over a
            // day. The launcher started after reset must then leave the icon plain.
            LauncherRobolectric.reset();
            assertFalse(themeIconShines(LauncherRobolectric.startLauncher()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void killedNotificationBringsTheLauncherBack() {
        // Without this grant, posting the notification is not expected to succeed in the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        WelcomeWizard.showKilledNotification(context, true);
        Notification killed = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(2341);
        assertNotNull(killed);
        assertEquals(context.getString(R.string.pref_notification_restart), shadowOf(killed).getContentTitle().toString());
        // The saved intent behind the notification must name the Launcher class, so a tap opens
        // the launcher again.
        Intent back = shadowOf(killed.contentIntent).getSavedIntent();
        assertEquals(Launcher.class.getName(), back.getComponent().getClassName());
    }
}
