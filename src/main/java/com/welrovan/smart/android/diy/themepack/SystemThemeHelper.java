/*
 * Serves theme resources from this app's own package: iconPack is set to the app's package name,
 * and every lookup uses the app's Resources. Icons are resolved by name from its drawables, and
 * the folder icon is always "system_folder". A themed icon is only the fallback drawable rendered
 * to a bitmap, the typeface is always the default, and the wallpaper is the helper's cached
 * wallpaper. An id of 0 means not found, and getDrawable and getBitmap turn failures into null.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.utils.ListUtils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SystemThemeHelper extends BaseThemeHelper {
    private Resources mResource = null;

    public SystemThemeHelper(Context context) {
        // Passing the app's own package name points iconPack at this app, so the static lookup
        // searches this app's drawables.
        super(context, context.getPackageName());
    }


    @Override
    public int getDrawableId(String drawable) {
        return getDrawableId(getResource(), iconPack, drawable);
    }

    private Resources getResource() {
        // The Resources are cached on first use and reused by every later lookup.
        if (mResource != null) return mResource;
        mResource = mContext.getResources();
        return mResource;
    }

    @Override
    public Drawable getAllAppsIcon(ThemePack pack) {
        // The pack argument is ignored, and the same bundled all-apps drawable is returned for
        // every pack.
        return getResource().getDrawable(R.drawable.all_apps_system);
    }

    @Override
    public Drawable getAppIconDrawable(String componentName) {
        return getDrawable(componentName);
    }

    @Override
    public Bitmap getAppIconBitmap(String componentName) {
        Drawable drawable = getDrawable(componentName);
        return ListUtils.INSTANCE.drawableToBitmap(drawable);
    }

    @Override
    public Drawable getFolderDrawable(String icon) {
        // The icon argument is ignored, so every folder shows the same drawable.
        return getDrawable("system_folder");
    }

    @Override
    public Drawable getDrawable(String name) {
        Drawable drawable;
        try {
            Resources resources = getResource();
            int id = getDrawableId(resources, iconPack, name);
            // Unlike the package helper, this does not retry under alternative names. An unknown
            // name sends id 0 to the package manager, and any exception becomes null.
            drawable = mContext.getPackageManager().getDrawable(iconPack, id, null);
        } catch (Exception e) {
            e.printStackTrace();
            drawable = null;
        }
        return drawable;
    }


    @Override
    protected Bitmap getThemedIcon(ThemePack themePack, ComponentName componentName, Drawable fallback, int shapePath, boolean isDefault) {
        // The pack, component, shape and isDefault arguments are ignored. The icon is always the
        // fallback drawable converted by createIconBitmap.
        return Utilities.createIconBitmap(fallback, mContext);
    }

    @Override
    Typeface getTypeface(String font) {
        return Typeface.DEFAULT;
    }

    @Override
    Bitmap getBitmap(String drawable) {
        Bitmap bitmap = null;
        InputStream iconStream = null;
        try {
            Resources resources = getResource();
            int id = getDrawableId(resources, iconPack, drawable);
            // The early return still runs the finally block, which closes a null stream without
            // error.
            if (id == 0) return null;
            iconStream = resources.openRawResource(id);
            bitmap = BitmapFactory.decodeStream(iconStream);
        } catch (Exception ignored) {
        } finally {
            Utilities.closeSilently(iconStream);
        }
        return bitmap;
    }

    @org.jetbrains.annotations.Nullable
    @Override
    public Pair<XmlPullParser, InputStream> parseDrawableXml(String drawable) {
        int id = getDrawableId(drawable);
        if (id == 0) return null;
        final XmlPullParser parser = mContext.getPackageManager().getXml(iconPack, id, null);
        return Pair.<XmlPullParser, InputStream>create(parser, null);
    }

    @Override
    public Bitmap getWallpaper(String drawable) {
        // The drawable name is ignored, so a LockPack request for "single_wallpaper" receives the
        // cached wallpaper here.
        return getCacheWallpaper(mContext);
    }


    @org.jetbrains.annotations.Nullable
    @Override
    public Pair<XmlPullParser, InputStream> parseXml(String name) {
        final XmlPullParser parser = getXml(mContext.getPackageManager(), iconPack, name);
        return Pair.<XmlPullParser, InputStream>create(parser, null);
    }

    /**
     * This does the same lookup as the package helper: the plain drawable name first, then the
     * "package:drawable/name" form, and 0 when nothing is found or resources is null.
     */
    public static int getDrawableId(Resources resources, String packageName, String name) {
        if (resources == null) return 0;
        int id = resources.getIdentifier(name, "drawable", packageName);
        if (id <= 0) {
            id = resources.getIdentifier(packageName + ":drawable/" + name, null, null);
        }
        return id;
    }

    /**
     * Return the xml reference belonging to the provided package with the specified name.
     *
     * @param packageManager A {@link PackageManager} instance to get resources from.
     * @param packageName    The package name of the application containing the xml file.
     * @param name           The name of the xml file to fetch.
     */
    public static XmlPullParser getXml(PackageManager packageManager, String packageName, String name) {
        try {
            Resources resources = packageManager.getResourcesForApplication(packageName);
            int id = resources.getIdentifier(name, "xml", packageName);

            // A compiled res/xml resource is preferred; otherwise the asset named name plus ".xml"
            // is opened and parsed as UTF-8.
            if (id != 0) {
                return packageManager.getXml(packageName, id, null);
            } else {
                final XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                final XmlPullParser parser = parserFactory.newPullParser();
                InputStream is = resources.getAssets().open(name + ".xml");

                parser.setInput(is, Xml.Encoding.UTF_8.toString());
                return parser;
            }
        } catch (PackageManager.NameNotFoundException | IOException | XmlPullParserException e) {
            // Each caught failure logs and returns null, which parseXml wraps in a Pair.
            Log.e("Error getXml", "Failed to get " + name);
            return null;
        }
    }
}
