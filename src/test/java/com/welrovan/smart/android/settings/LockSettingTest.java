package com.welrovan.smart.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.welrovan.smart.android.LauncherRobolectric;
import com.welrovan.smart.android.applock.LockAccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class LockSettingTest {

    @Before
    public void setUp() {
        LauncherRobolectric.reset();
        LauncherRobolectric.startLauncher();
    }

    @Test
    public void storesTheLockOptionsAndEnablesTheLockOnlyWithOverlayAndService() {
        LockSetting lock = LockSetting.get();
        lock.setVibrationEnabled(false);
        lock.setLockMode(2);
        lock.setRecoveryPasscode("2580", 4);
        lock.setIconPack("com.example.theme", "package");
        // The options are stored in "_pref_screenlock", which is read directly here.
        SharedPreferences store = LauncherRobolectric.context().getSharedPreferences("_pref_screenlock", Context.MODE_PRIVATE);
        assertFalse(store.getBoolean("_pref_vibration", true));
        // initLock builds the lock anew from storage, so these checks see what was saved and not
        // the object in hand.
        assertTrue(LockSetting.initLock(LauncherRobolectric.context()).isSecLockEnabled());
        assertEquals("2580", LockSetting.getLock().getRecoveryPasscode());
        assertEquals("com.example.theme", LockSetting.getLock().getIconPack());

        ShadowSettings.setCanDrawOverlays(false);
        lock.setLockScreenEnable(true);
        // Without overlay permission the request is refused and the preference stays off.
        assertFalse("no overlay permission", lock.isLockScreenEnablePref());

        ShadowSettings.setCanDrawOverlays(true);
        lock.setLockScreenEnable(true);
        assertFalse("no accessibility service", lock.isLockScreenEnablePref());

        // Listing the accessibility service among the enabled ones fulfils the last requirement.
        Settings.Secure.putString(LauncherRobolectric.context().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(LauncherRobolectric.context(), LockAccessibilityService.class).flattenToString());
        lock.setLockScreenEnable(true);
        assertTrue(lock.isLockScreenEnable());
        assertTrue(LockSetting.canLock(LauncherRobolectric.context()));
    }
}
