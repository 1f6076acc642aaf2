/*
 * Stores the lock-screen, app-lock, notification, recovery-code and icon-pack settings under the
 * store name _pref_screenlock, through the getters and setters of AppSettingsBaseDB. Two separate
 * lazy singletons exist: initLock and getLock share one instance, and init and get share another,
 * so callers should stick to one pair. Whether the screen may lock depends on the stored flag, the
 * overlay permission and a device-brand check. Enabling the lock screen also needs the
 * accessibility service to be on. Recovery passcodes are stored per digit count, and the stored
 * count decides which passcode is read or cleared.
 */
package com.welrovan.smart.android.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.applock.AccessibilityUtils;
import com.welrovan.smart.android.settings.db.AppSettingsBaseDB;
import com.welrovan.smart.android.utils.PermissionUtils;

public class LockSetting extends AppSettingsBaseDB {

    /**
     * Built only by initLock, from the application context; getLock returns null until initLock
     * has run once.
     */
    private static LockSetting _lockInstance;
    /**
     * Kept apart from _lockInstance, so the two accessor pairs can hand out two distinct objects
     * over the same store name.
     */
    private static LockSetting _instance;

    public static LockSetting getLock() {
        return _lockInstance;
    }

    /**
     * Later calls return the first instance, whatever context they pass.
     */
    public static LockSetting initLock(Context context) {
        if(_lockInstance == null) {
            _lockInstance = new LockSetting(context.getApplicationContext());
        }
        return _lockInstance;
    }

    /**
     * Falls back to the LauncherAppState context when init has not been called first.
     */
    public static LockSetting get() {
        if(_instance == null) {
            _instance = new LockSetting(LauncherAppState.getInstance().getContext());
        }
        return _instance;
    }

    /**
     * Does nothing if get or init already created the instance, so the first caller's context
     * wins.
     */
    public static void init(Context context) {
        if(_instance == null) {
            _instance = new LockSetting(context);
        }
    }

    /**
     * Reads only the stored flag, without the permission and brand checks of isLockScreenEnable;
     * when nothing is stored it defaults to true only below API 21 (Lollipop).
     */
    public boolean isLockScreenEnablePref() {
        return getBool("_pref_lockscreen_enabled", Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
    }

    public void setNotificationHideEnabled(boolean enabled) {
        setBool("_pref_notification_hide_sensitive", enabled);
    }

    public boolean isNotificationMusicOnlyEnabled() {
        return getBool("_pref_notification_music_only", false);
    }

    public void setNotificationMusicOnlyEnabled(boolean enabled) {
        setBool("_pref_notification_music_only", enabled);
    }
    public boolean isLockAmoledEnabled() {
        return getBool("_pref_lock_amoled",false);
    }
    public void setLockAmoledEnabled(boolean enabled) {
        setBool("_pref_lock_amoled", enabled);
    }
    public boolean isNotificationHideEnabled() {
        return getBool("_pref_notification_hide_sensitive",false);
    }

    public boolean isVibrationEnabled() {
        return getBool("_pref_vibration", true);
    }

    public boolean isVibrationAppLockEnabled() {
        return getBool("_pref_applock_vibration", true);
    }

    /**
     * Any positive lock mode counts as enabled; mode 0, which clearPasscode writes, means off.
     */
    public boolean isSecLockEnabled() {
        return getInt("_pref_seclock_mode", 0) > 0;
    }

    /**
     * Unlike isLockScreenEnablePref, an unset flag reads false here, and the overlay permission is
     * checked through canDraw instead of canDrawLock.
     */
    public boolean wasLockEnabled(Activity ac) {
        return this.getBool("_pref_lockscreen_enabled", false)
                && PermissionUtils.canDraw(ac);
    }

    /**
     * Static variant that needs no instance: it opens the platform SharedPreferences file named
     * like the base store, and there an unset flag counts as enabled.
     */
    public static boolean canLock(Context context) {
        if (!PermissionUtils.canDrawLock(context)) return false;

        SharedPreferences pref = context.getSharedPreferences("_pref_screenlock", Context.MODE_PRIVATE);
        // Devices whose brand string contains Amazon never lock, whatever the stored flag says.
        return !Build.BRAND.contains("Amazon")
                && pref.getBoolean("_pref_lockscreen_enabled", true);
    }


    /**
     * Same gate as canLock, but read through the instance store and with the API-dependent
     * default.
     */
    public boolean isLockScreenEnable() {

        if (!PermissionUtils.canDrawLock(_context)) return false;

        return !Build.BRAND.contains("Amazon") && this.getBool("_pref_lockscreen_enabled", Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Enabling is silently dropped unless both the overlay permission and the accessibility
     * service are granted; disabling is always written.
     */
    public void setLockScreenEnable(boolean enable) {
        if(enable && !PermissionUtils.canDrawLock(_context)) return;
        if (enable && !AccessibilityUtils.isAccessibilityServiceEnabled(_context)) {
            return;
        }

        this.setBool("_pref_lockscreen_enabled", enable);
    }

    public void setVibrationEnabled(boolean enable) {
        this.setBool("_pref_vibration", enable);
    }

    public void setLockMode(int mode) {
        this.setInt("_pref_seclock_mode", mode);
    }

    public int getLockMode() {
        return this.getInt("_pref_seclock_mode", 0);
    }

    public int getAppLockMode() {
        return this.getInt("_pref_secapplock_mode", 0);
    }

    public boolean isRandomKeyboardEnabled() {
        return this.getBool("_pref_random_keyboard_enabled", false);
    }

    public boolean isRandomKeyboardAppLockEnabled() {
        return this.getBool("_pref_random_keyboard_applock_enabled", false);
    }

    public void setRandomKeyboardEnabled(boolean enable) {
        this.setBool("_pref_random_keyboard_enabled", enable);
    }

    public boolean isPatternHidden() {
        return this.getBool("_pref_pattern_hidden", false);
    }

    public void setPatternHidden(boolean enable) {
        this.setBool("_pref_pattern_hidden", enable);
    }

    public void setNotificationEnabled(boolean enable) {
        setBool("_pref_notification_enabled", enable);
    }

    public boolean isNotificationEnabled() {
        return getBool("_pref_notification_enabled", false);
    }

    public void setNotificationOnGoingEnabled(boolean enable) {
        setBool("_pref_notification_ongoing_enabled", enable);
    }

    public boolean isNotificationOnGoingEnabled() {
        return getBool("_pref_notification_ongoing_enabled", false);
    }

    public void setNotificationBackgroundColor(int color) {
        setInt("notification_bg_color", color);
    }

    public int getNotificationBackgroundColor(int defValue) {
        return getInt("notification_bg_color", defValue);
    }

    public boolean isFingerprintEnabled() {
        return getBool("_pref_fingerprint_enabled",false);
    }

    public void setFingerprintEnabled(boolean enable) {
        setBool("_pref_fingerprint_enabled",enable);
    }

    public String getRecoveryPattern(){
        return this.getString("pref_pattern","");
    }
    public void setRecoveryPattern(String in){
        this.setString("pref_pattern",in);
    }

    public void setRecoveryPasscodeDigit(int in){
        this.setInt("pref_passcode_digit",in);
    }
    public int getRecoveryPasscodeDigit(){
        return this.getInt("pref_passcode_digit",4);
    }

    /**
     * The key follows the stored digit count, e.g. the default count 4 reads pref_passcode_4 and a
     * count of 6 reads pref_passcode_6.
     */
    public String getRecoveryPasscode(){
        return this.getString("pref_passcode_"+getRecoveryPasscodeDigit(),"");
    }

    public String getRecoveryPasscode(int digit){
        return this.getString("pref_passcode_"+digit,"");
    }

    /**
     * Writes only under the given count; the digit count must also be set for
     * getRecoveryPasscode() to find this value.
     */
    public void setRecoveryPasscode(String in, int number){
        this.setString("pref_passcode_"+number,in);
    }

    /**
     * Blanks only the passcode for the current digit count, so codes saved under other counts
     * remain, then sets mode 0 so isSecLockEnabled reports false.
     */
    public void clearPasscode(){
        this.setString("pref_passcode_"+getRecoveryPasscodeDigit(),"");
        this.setLockMode(0);
    }

    public String getIconPack() {
        return getString(R.string.pref_key__icon_pack,"com.welrovan.smart.android");
    }

    public String getIconPackType() {
        return getString(R.string.pref_key__icon_pack_type,"package");
    }

    /**
     * Both resource-keyed values are written together so the package and its type stay paired.
     */
    public void setIconPack(String pkg,String type) {
        Log.d("setIconPack:",pkg+" type:"+type);
        setString(R.string.pref_key__icon_pack,pkg);
        setString(R.string.pref_key__icon_pack_type,type);
    }


    /**
     * Private, so instances come only from the static accessors.
     */
    private LockSetting(Context ctx) {
        super(ctx, "_pref_screenlock");
    }
}
