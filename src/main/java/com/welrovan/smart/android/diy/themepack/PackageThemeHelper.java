/*
 * Resolves theme resources from another installed package named by iconPack: drawables, raw
 * bitmaps, XML parsers and typefaces from its assets. Lookups obtain that package's Resources
 * through getResource, which caches them after the first success. Names are turned into ids by the
 * static getDrawableId, where 0 means not found. Failures are mostly caught and turned into null
 * or Typeface.DEFAULT instead of being thrown. In both XML methods the stream half of the returned
 * Pair is null.
 */
package com.welrovan.smart.android.diy.themepack;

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

import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.utils.ListUtils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PackageThemeHelper extends BaseThemeHelper {
    private Resources mResource = null;

    public PackageThemeHelper(Context context, String packageName) {
        super(context, packageName);
    }

    @Override
    public int getDrawableId(String drawable) {
        return getDrawableId(getResource(), iconPack, drawable);
    }

    private Resources getResource() {
        // Only a successful lookup is cached. If the package is not installed, this app's own
        // Resources are returned without being cached, so the next call tries the package again.
        if (mResource != null) return mResource;
        try {
            mResource = mContext.getPackageManager().getResourcesForApplication(iconPack);
        } catch (PackageManager.NameNotFoundException e) {
            return mContext.getResources();
        }
        return mResource;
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
    public Drawable getDrawable(String name) {
        Drawable drawable;
        try {
            Resources resources = getResource();
            int id = getDrawableId(resources, iconPack, name);
            // When the id is 0, these two names are retried under one alternative resource name
            // each. For any other name, id 0 goes to the package manager, and any exception from
            // it becomes null.
            if (name.equals("app_x") && id == 0) {
                int altId = getDrawableId(resources, iconPack, "app_twitter");
                drawable = mContext.getPackageManager().getDrawable(iconPack, altId, null);
            } else if (id == 0 && name.equals("app_whatsappbiz")) {
                int altId = getDrawableId(resources, iconPack, "app_whatsapp_biz");
                drawable = mContext.getPackageManager().getDrawable(iconPack, altId, null);
            } else {
                drawable = mContext.getPackageManager().getDrawable(iconPack, id, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            drawable = null;
        }
        return drawable;
    }

    @Override
    Typeface getTypeface(String font) {
        Typeface typeface;
        try {
            // A null font name gives the default typeface without reading assets, and a missing or
            // unreadable asset also gives the default.
            if (font == null) typeface = Typeface.DEFAULT;
            else typeface = Typeface.createFromAsset(getResource().getAssets(), font);
        } catch (Exception e) {
            typeface = Typeface.DEFAULT;
        }
        return typeface;
    }

    @Override
    Bitmap getBitmap(String drawable) {
        Bitmap bitmap = null;
        InputStream iconStream = null;
        try {
            Resources resources = getResource();
            int id = getDrawableId(resources, iconPack, drawable);
            // The early return still runs the finally block, where closeSilently receives a null
            // stream.
            if (id == 0) return null;
            iconStream = resources.openRawResource(id);
            // The raw resource bytes are decoded directly, and any failure leaves bitmap null.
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

        // The id must name an XML drawable; the package manager returns a parser over the compiled
        // file, which is why no stream is paired with it.
        final XmlPullParser parser = mContext.getPackageManager().getXml(iconPack, id, null);

        return Pair.<XmlPullParser, InputStream>create(parser, null);
    }

    @Override
    public Bitmap getWallpaper(String drawable) {
        Bitmap bitmap = null;
        InputStream iconStream = null;
        try {
            // This works like getBitmap, except that the id comes from getDrawableId(String),
            // which goes through the same cached package Resources.
            int id = getDrawableId(drawable);
            if (id == 0) return null;
            Resources resources = getResource();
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
    public Pair<XmlPullParser, InputStream> parseXml(String name) {
        final XmlPullParser parser = getXml(mContext.getPackageManager(), iconPack, name);
        return Pair.<XmlPullParser, InputStream>create(parser, null);
    }

    /**
     * The name is first looked up as a drawable of packageName; getIdentifier returns 0 when
     * nothing is found, and then the qualified form is tried. Example: name "clock" in package p
     * tries ("clock", "drawable", p) and then "p:drawable/clock". A null Resources gives 0.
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

            // A compiled res/xml resource is preferred. Otherwise the asset file named name plus
            // ".xml" is parsed as UTF-8 with a new pull parser; for example, "appfilter" opens the
            // asset "appfilter.xml".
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
            // A missing package, a missing asset or a failed parser setup each log and return
            // null, so parseXml then hands back a Pair holding null.
            Log.e("Error getXml", "Failed to get " + name);
            return null;
        }
    }
}
