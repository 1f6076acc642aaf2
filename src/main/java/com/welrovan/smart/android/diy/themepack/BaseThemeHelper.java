package com.welrovan.smart.android.diy.themepack;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.core.blur.ImageUtils;
import com.welrovan.smart.android.utils.IOSNormalizer2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the resources of a theme: the launcher's own (system theme) or another installed package
 * (a theme or icon pack).
 */
public abstract class BaseThemeHelper {
    public static final String SYSTEM_THEME = "system_theme";

    final Context mContext;
    final String iconPack;

    BaseThemeHelper(Context context, String packageName) {
        mContext = context;
        iconPack = packageName;
    }

    /** The helper for the pack: the launcher's own resources for the system theme, else the package's. */
    public static BaseThemeHelper getThemeHelperInstance(Context context, String pack, String type) {
        // Only the pack name decides which helper is made.
        if (SYSTEM_THEME.equals(pack)) {
            return new SystemThemeHelper(context);
        }
        return new PackageThemeHelper(context, pack);
    }

    public abstract int getDrawableId(String drawable);

    public abstract Drawable getAppIconDrawable(String componentName);

    public abstract Bitmap getAppIconBitmap(String componentName);

    public abstract Drawable getDrawable(String name);

    abstract Typeface getTypeface(String font);

    abstract Bitmap getBitmap(String drawable);

    public abstract Pair<XmlPullParser, InputStream> parseDrawableXml(String drawable);

    public abstract Pair<XmlPullParser, InputStream> parseXml(String name);

    public abstract Bitmap getWallpaper(String drawable);

    public Drawable getAllAppsIcon(ThemePack pack) {
        return getDrawable("all_apps");
    }

    public Drawable getFolderDrawable(String icon) {
        return getDrawable(icon);
    }

    /**
     * The icon of the app: the pack's own drawable for the component when it has one, else the
     * app's icon shaped and sized as the launcher's icons.
     */
    protected Bitmap getThemedIcon(ThemePack themePack, ComponentName componentName, Drawable fallback,
                                   int shapePath, boolean isDefault) {
        // Null when the appfilter does not map this component; the app's own icon is used then.
        String drawable = themePack.getIconName(componentName);
        Drawable themed = drawable == null ? null : getAppIconDrawable(drawable);
        int size = Utilities.getIconSize(mContext);
        // The pack may name a drawable it does not have, in which case the fallback is used too.
        if (themed != null) {
            return Utilities.createIconBitmap(themed, mContext);
        }
        // The fallback is drawn at the launcher's icon size.
        return IOSNormalizer2.adaptiveIconToIosStyledBitmap(mContext, fallback, size);
    }

    /**
     * Fills the lock pack from the pack's "lock" XML: {@code <icon name= drawable=/>},
     * {@code <drawable name= drawable=/>}, {@code <color name= value=/>} and
     * {@code <font time= date=/>} (the clock's font files).
     */
    void loadLockPack(LockPack lockPack) throws XmlPullParserException, IOException {
        Pair<XmlPullParser, InputStream> xml = parseXml("lock");
        XmlPullParser parser = xml == null ? null : xml.first;
        // Without a lock XML the lock pack keeps what it already has.
        if (parser == null) return;
        try {
            // Walks every event but acts only on start tags; unknown tag names are skipped.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) continue;
                String name = parser.getAttributeValue(null, "name");
                switch (parser.getName()) {
                    case "icon":
                        lockPack.mIconsMap.put(name, parser.getAttributeValue(null, "drawable"));
                        break;
                    case "drawable":
                        lockPack.mDrawableMaps.put(name, parser.getAttributeValue(null, "drawable"));
                        break;
                    case "color":
                        // Color.parseColor throws on a malformed value, and that exception leaves
                        // this method after the stream is closed.
                        lockPack.mColorsMap.put(name, Color.parseColor(parser.getAttributeValue(null, "value")));
                        break;
                    case "font":
                        String time = parser.getAttributeValue(null, "time");
                        String date = parser.getAttributeValue(null, "date");
                        // Each font attribute is optional, and a missing one leaves that typeface
                        // as it was.
                        if (time != null) lockPack.mTimeTypeface = getTypeface(time);
                        if (date != null) lockPack.mDateTypeface = getTypeface(date);
                        break;
                }
            }
        } finally {
            // Closes the stream even when parsing fails; parse errors still reach the caller.
            Utilities.closeSilently(xml.second);
        }
    }

    /** The wallpaper that the launcher stored last. */
    public Bitmap getCacheWallpaper(Context context) {
        return ImageUtils.getWallpaperBitmap(context);
    }
}
