/*
 * Resolves launcher theme colours and label-shadow flags, letting per-key values stored under
 * _pref_theme_settings override those of a theme pack. A single static instance is created either
 * lazily from the ThemeFactory theme or explicitly through init, and init replaces any earlier
 * one. Colour getters go through getColor, which asks the stored preferences first and the theme
 * pack second. Each getter supplies its own fallback colour. Boolean getters pass the pack's flag
 * as the default to getBool, so a stored value still takes precedence. Setters exist only for a
 * few keys.
 */
package com.welrovan.smart.android.settings;

import android.content.Context;
import android.graphics.Color;

import com.welrovan.smart.android.diy.theme.ThemeInterface;
import com.welrovan.smart.android.diy.themepack.DefaultThemePack;
import com.welrovan.smart.android.diy.themepack.ThemeFactory;
import com.welrovan.smart.android.diy.themepack.ThemePack;

public class ThemeSettings extends AppSettingsBase {

    /**
     * Shared instance; get() returns null until get(Context) or init has run.
     */
    private static ThemeSettings _instance;

    /**
     * Fallback source for every colour and flag that the preference store does not hold.
     */
    private final ThemeInterface themePack;

    public static ThemeSettings get() {
        return _instance;
    }

    /**
     * Builds the instance once from the pack ThemeFactory reports; later calls ignore ctx.
     */
    public static ThemeSettings get(Context ctx){
        if(_instance == null){
            _instance = new ThemeSettings(ctx,ThemeFactory.get(ctx).getTheme());
        }
        return _instance;
    }

    /**
     * Unlike get(Context), this always replaces the instance, so references taken earlier keep the
     * old theme pack.
     */
    public static void init(Context context, ThemePack themePack) {
        _instance = new ThemeSettings(context, themePack);
    }

    private ThemeSettings(Context context, ThemePack themePack) {
        super(context, "_pref_theme_settings");

        // A null pack is replaced by a DefaultThemePack, so themePack is set after construction.
        if (themePack != null) {
            this.themePack = themePack;
        } else {
            this.themePack = new DefaultThemePack(context);

        }
    }

    /**
     * A colour the user picked for the key, else the theme pack's.
     */
    public int getColor(String key, int defaultColor) {
        // contains is needed because getInt alone cannot tell an unset key from a stored value;
        // e.g. with drawer_bg unset, the pack is asked with fallback 0xBFE2E2E2, and after
        // setColor("drawer_bg", c) the result is c.
        return mPrefs.contains(key) ? mPrefs.getInt(key, defaultColor) : themePack.getColor(key, defaultColor);
    }

    /**
     * Stores an override under the key that getColor checks first, so it beats the theme pack from
     * then on.
     */
    public void setColor(String key, int color) {
        setInt(key, color);
    }

    public int getDrawerAppTextColor() {
        if(themePack == null) return  0xFF_000000;
        return getColor("drawer_label_text", 0xFF_000000);
    }

    public int getWorkspaceAppTextColor() {
        if(themePack == null) return  0xFF_000000;
        return getColor("workspace_label_text", 0xFF_000000);
    }
    /**
     * Stored as a plain override, so getWorkspaceAppTextColor returns it instead of the pack
     * colour.
     */
    public void setWorkspaceAppTextColor(int i){
        setInt("workspace_label_text",i);
    }
    public int getPagerAppTextColor() {
        return getColor("pager_label_text", 0xFF_000000);
    }

    public int getWidgetAppTextColor() {
        if(themePack == null) return  0xFF_000000;
        return getColor("widget_label_text", 0xFF_000000);
    }

    public int getWidgetAppSecondaryTextColor() {
        if (themePack == null) return 0xFF_000000;
        return getColor("widget_label_text_secondary", 0xFF_000000);
    }

    public int getDrawerAppBgColor() {
        if(themePack == null) return  0xBF_E2E2E2;
        return getColor("drawer_bg", 0xBF_E2E2E2);
    }

    public int getDrawerScrollBgOverlayColor() {
        if(themePack == null) return  0xBF_E2E2E2;
        return getColor("scroller_bg_overlay", 0xBF_E2E2E2);
    }

    public int getPagerAppBgColor() {
        if(themePack == null) return  0xBF_E2E2E2;
        return getColor("pager_bg", 0xBF_E2E2E2);
    }

    public int getWidgetAppBgColor() {
        if(themePack == null) return  0;
        return getColor("widget_bg", 0);
    }

    public int getDrawerSearchTint() {
        if(themePack == null) return  0xFF_000000;
        return getColor("drawer_search_tint", 0xFF_000000);
    }

    public int getPagerSearchTint() {
        if(themePack == null) return  0xFF_000000;
        return getColor("pager_search_tint", 0xFF_000000);
    }

    public int getFolderTextColor() {
        if(themePack == null) return  0xFF_000000;
        return getColor("folder_text_label", 0xFF_000000);
    }

    public int getFolderGlowColor() {
        if(themePack == null) return  0;
        return getColor("folder_glow_color", 0);
    }

    public int getBadgeIconColor() {
        if(themePack == null) return  0xFF_FF0000;
        return getColor("badge_icon_color", 0xFF_0000FF);
    }

    /**
     * Color.WHITE is 0xFFFFFFFF, so both paths give opaque white when nothing else is defined.
     */
    public int getBadgeTextColor() {
        if (themePack == null) return 0xFF_FFFFFF;
        return getColor("badge_text_color", Color.WHITE);
    }
    public void setBadgeTextColor(int i) {
        setInt("badge_text_color",i);
    }
    public int getOutlineColor(){
        if(themePack == null) return  Color.WHITE;
        return getColor("app_outline",Color.WHITE);
    }
    public int getScrollerTextColor(){
        if(themePack == null) return  Color.WHITE;
        return getColor("scoller_text",Color.WHITE);
    }
    public int getScrollerDisabledTextColor(){
        if(themePack == null) return  Color.GRAY;
        return getColor("scoller_text_disable",Color.GRAY);
    }
    public int getScrollerBgColor(){
        if(themePack == null) return  Color.BLACK;
        return getColor("scroller_bg",Color.BLACK);
    }
    public int getScrollerSliderTextColor(){
        if(themePack == null) return  Color.GRAY;
        return getColor("scroller_slider_text",Color.GRAY);
    }
    /**
     * Reads the theme pack only; no stored value is consulted.
     */
    public boolean isBlurBackgraund(){
        if(themePack == null) return  true;
        return themePack.getBoolean("blur_wallpaper",false);
    }
    /**
     * Uses the same pager_lable_is_shadow key as isShadowPagerDrawer, so setShadowPagerDrawer
     * changes both results.
     */
    public boolean isShadowAppDrawer() {
        if(themePack == null) return  true;
        // The pack's flag is only the default passed to getBool, so a stored value wins.
        return getBool("pager_lable_is_shadow",themePack.getBoolean("pager_lable_is_shadow",false));
    }
    public boolean isShadowPagerDrawer() {
        if(themePack == null) return  false;
        return getBool("pager_lable_is_shadow",themePack.getBoolean("pager_lable_is_shadow",false));
    }
    public void setShadowPagerDrawer(boolean is) {
        setBool("pager_lable_is_shadow",is);
    }
    /**
     * Same override order as the pager flag, but on the workspace_lable_is_shadow key.
     */
    public boolean isShadowWorkspaceDrawer() {
        if(themePack == null) return  true;
        return getBool("workspace_lable_is_shadow",themePack.getBoolean("workspace_lable_is_shadow",false));
    }
    public void setShadowWorkspaceDrawer(boolean is) {
        setBool("workspace_lable_is_shadow",is);
    }
    /**
     * A stored value comes first, then the pack flag, then false.
     */
    public boolean isShadowScrollerSlider() {
        return getBool("scroller_is_shadow",themePack.getBoolean("scroller_is_shadow",false));
    }
    /**
     * Writes the scroller shadow override.
     */
    public void setShadowScrollerSlider(boolean is) {
        setBool("scroller_is_shadow",is);
    }
    /**
     * Dark grey is used only when neither the store nor the pack defines indicator_normal.
     */
    public int getIndicatorNormal(){
        return getColor("indicator_normal",Color.DKGRAY);
    }
    public int getIndicatorSelected(){
        if(themePack == null) return  Color.BLACK;
        return getColor("indicator_selected",Color.BLACK);
    }

    public int effectSelectColor() {
        if(themePack == null) return  Color.BLUE;
        return getColor("effect_select",Color.BLUE);
    }

    public int getBoosterCenterTextColor() {
        if(themePack == null) return  Color.BLUE;
        return getColor("booster_text",Color.BLUE);
    }

    public int getBoosterColorFill() {
        if(themePack == null) return  Color.BLUE;
        return getColor("booster_progress_fill",Color.BLUE);
    }
    public int getBoosterColorUnFill() {
        if(themePack == null) return  Color.WHITE;
        return getColor("booster_progress_unfill",Color.WHITE);
    }

    public int getClockTimeColor() {
        if(themePack == null) return  Color.WHITE;
        return getColor("clock_time",Color.WHITE);
    }
    public int getClockTimeAmColor() {
        if(themePack == null) return  Color.WHITE;
        return getColor("clock_time_am",Color.WHITE);
    }
    /**
     * The fallback keeps black at alpha 0x1F, a faint shadow rather than an opaque one.
     */
    public int getClockTimeShadowColor() {
        if(themePack == null) return 0x1F000000;
        return getColor("clock_time_shadow",0x1F000000);
    }
    public int getClockDateColor() {
        if(themePack == null) return 0xFFFAFAFA;
        return getColor("clock_date",0xFFFAFAFA);
    }


}
