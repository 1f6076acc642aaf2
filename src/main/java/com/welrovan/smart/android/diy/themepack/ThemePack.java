/*
 * Builds a theme from one installed package's resources, falling back to the context's own
 * resources when that package cannot be found, and answers lookups against it. The constructor
 * chooses the Resources, reads the is_light flag, parses the appfilter into a
 * component-to-drawable map and loads the lock through the helper, so all of these are fixed once
 * construction ends. Reloading or resetting returns a new instance and leaves this one unchanged.
 * Colour, bool and string lookups resolve ids by name inside the helper's package, and icon,
 * folder and font work goes to the helper.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.diy.theme.ThemeInterface;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A theme: the colours and flags (colour and bool resources named by key), the icons mapped by
 * the pack's appfilter, the folder icon and the font of an installed pack, or of the launcher
 * itself.
 */
public class ThemePack implements ThemeInterface {
    private final Context mContext;
    private final BaseThemeHelper mHelper;
    /**
     * Keyed by "package/class", the form ComponentName.flattenToString produces, so getIconName
     * can look entries up directly; filled only by the constructor and emptied by clear().
     */
    private final Map<String, String> mAppFilter = new HashMap<>();
    private Resources mResources;
    private Drawable mFolderDrawable;
    private LockInterface mLock;
    /**
     * Read once at construction from the pack's is_light bool resource, true when the pack defines
     * none.
     */
    public boolean isLight;

    public ThemePack(Context context) {
        // Uses the launcher's own package as the pack, which is what defaultReset rebuilds.
        this(context, new PackageThemeHelper(context, context.getPackageName()));
    }

    ThemePack(Context context, BaseThemeHelper helper) {
        mContext = context;
        mHelper = helper;
        try {
            mResources = context.getPackageManager().getResourcesForApplication(helper.iconPack);
        } catch (PackageManager.NameNotFoundException e) {
            mResources = context.getResources();
        }
        // Must come after mResources is assigned, because getBoolean reads it.
        isLight = getBoolean("is_light", true);
        loadAppFilter();
        mLock = LockPack.reloadLockPack(helper);
    }

    public ThemePack reloadIconPack(String pack, String type) {
        // Callers must replace their reference with the returned theme, since this instance is not
        // changed.
        return new ThemePack(mContext, BaseThemeHelper.getThemeHelperInstance(mContext, pack, type));
    }

    public ThemePack defaultReset() {
        return new ThemePack(mContext);
    }

    /** Reads the appfilter of the pack: which drawable stands for which activity. */
    private void loadAppFilter() {
        Pair<XmlPullParser, InputStream> xml = mHelper.parseXml("appfilter");
        XmlPullParser parser = xml == null ? null : xml.first;
        // With no appfilter the map stays empty, so every getIconName call returns null.
        if (parser == null) return;
        try {
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    String component = parser.getAttributeValue(null, "component");
                    String drawable = parser.getAttributeValue(null, "drawable");
                    // Items missing either attribute are skipped, and a later item for the same
                    // component overwrites an earlier one.
                    if (component != null && drawable != null) {
                        // "ComponentInfo{package/class}"
                        mAppFilter.put(component.substring(component.indexOf('{') + 1, component.length() - 1), drawable);
                    }
                }
            }
        } catch (Exception e) {
            // Any parse error discards the entries already read, so a partly broken appfilter maps
            // no icons at all.
            mAppFilter.clear();
        }
    }

    /** The pack's drawable name for the activity, or null. */
    String getIconName(ComponentName componentName) {
        return mAppFilter.get(componentName.flattenToString());
    }

    /** The icon of the activity in this theme. */
    public Bitmap getIcon(ComponentName componentName, Drawable appIcon) {
        return mHelper.getThemedIcon(this, componentName, appIcon, 0, false);
    }

    public void loadFolderDrawable() {
        // Stays null until this is called, and clear() sets it back to null.
        mFolderDrawable = mHelper.getFolderDrawable("folder");
    }

    public Drawable getFolderDrawable() {
        return mFolderDrawable;
    }

    @Override
    public int getColor(String key, int defaultColor) {
        int id = mResources.getIdentifier(key, "color", mHelper.iconPack);
        // An id of 0 means the pack has no such resource; the null argument reads the colour
        // without a Resources.Theme.
        return id == 0 ? defaultColor : mResources.getColor(id, null);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        int id = mResources.getIdentifier(key, "bool", mHelper.iconPack);
        return id == 0 ? defaultValue : mResources.getBoolean(id);
    }

    public LockInterface getLock() {
        return mLock;
    }

    public Typeface getTypeface() {
        // Unlike getWidgetTypeface, this passes null straight to the helper when the pack names no
        // app_label_font.
        return mHelper.getTypeface(getString("app_label_font"));
    }

    /** The font of the theme's clock widget, null when the theme names none. */
    public Typeface getWidgetTypeface() {
        String font = getString("widget_font");
        return font == null ? null : mHelper.getTypeface(font);
    }

    private String getString(String key) {
        int id = mResources.getIdentifier(key, "string", mHelper.iconPack);
        return id == 0 ? null : mResources.getString(id);
    }

    /**
     * Only the icon map and folder drawable are reset. Because loadAppFilter runs only from the
     * constructor, getIconName returns null for everything until a new ThemePack is built.
     */
    public void clear() {
        mAppFilter.clear();
        mFolderDrawable = null;
    }
}
