package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.welrovan.smart.android.diy.themepack.ThemeFactory;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Cache of the titles and icons of launcher activities.
 */
public class IconCache {
    private static class CacheEntry {
        public Bitmap icon;
        public String title;
    }

    private final Context mContext;
    private final PackageManager mPackageManager;
    private final HashMap<ComponentName, CacheEntry> mCache = new HashMap<ComponentName, CacheEntry>();
    private Bitmap mDefaultIcon;
    private Set<String> mCalendarPackages;

    public IconCache(Context context) {
        mContext = context;
        mPackageManager = context.getPackageManager();
    }

    public Drawable getFullResDefaultActivityIcon() {
        return mPackageManager.getDefaultActivityIcon();
    }

    private Bitmap makeDefaultIcon() {
        return Utilities.createIconBitmap(getFullResDefaultActivityIcon(), mContext);
    }

    public synchronized boolean isDefaultIcon(Bitmap icon) {
        return mDefaultIcon == icon;
    }

    /** Drops the cached entry of the component, so that its icon is loaded anew. */
    public synchronized void removeIcon(ComponentName componentName) {
        mCache.remove(componentName);
    }

    /** Drops the icon kept for an app that was restored before it was installed. */
    public void deletePreloadedIcon(ComponentName componentName) {
        if (componentName != null) {
            removeIcon(componentName);
        }
    }

    /** Drops every cached entry of the package. */
    public synchronized void remove(String packageName) {
        Iterator<ComponentName> it = mCache.keySet().iterator();
        while (it.hasNext()) {
            if (it.next().getPackageName().equals(packageName)) {
                it.remove();
            }
        }
    }

    public synchronized void flush() {
        mCache.clear();
        mCalendarPackages = null;
    }

    /** The packages of the calendar apps, whose icons show the day of the month. */
    public synchronized Set<String> getCalendarPackages() {
        if (mCalendarPackages == null) {
            mCalendarPackages = new HashSet<String>();
            Intent calendar = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CALENDAR);
            for (ResolveInfo info : mPackageManager.queryIntentActivities(calendar, 0)) {
                mCalendarPackages.add(info.activityInfo.packageName);
            }
        }
        return mCalendarPackages;
    }

    private Bitmap drawDayOfMonth(Bitmap icon) {
        Bitmap dated = icon.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dated.getHeight() / 2f);
        paint.setFakeBoldText(true);
        String day = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        new Canvas(dated).drawText(day, dated.getWidth() / 2f, dated.getHeight() * 0.75f, paint);
        return dated;
    }

    /** Fills in the title and icon of the app, resolving its activity. */
    public synchronized void getTitleAndIcon(AppInfo application) {
        ResolveInfo resolveInfo = application.intent == null ? null
                : mPackageManager.resolveActivity(application.intent, 0);
        getTitleAndIcon(application, resolveInfo, null);
    }

    public synchronized void getTitleAndIcon(AppInfo application, ResolveInfo info,
                                             HashMap<Object, CharSequence> labelCache) {
        CacheEntry entry = cacheLocked(application.componentName, info, labelCache);
        application.title = entry.title;
        application.iconBitmap = entry.icon;
    }

    public synchronized Bitmap getIcon(Intent intent) {
        final ComponentName component = intent.getComponent();
        if (component == null) {
            return getDefaultIcon();
        }
        ResolveInfo resolveInfo = mPackageManager.resolveActivity(intent, 0);
        if (resolveInfo == null) {
            return getDefaultIcon();
        }
        return cacheLocked(component, resolveInfo, null).icon;
    }

    public synchronized Bitmap getIcon(ComponentName component, ResolveInfo resolveInfo,
                                       HashMap<Object, CharSequence> labelCache) {
        if (resolveInfo == null || component == null) {
            return null;
        }
        return cacheLocked(component, resolveInfo, labelCache).icon;
    }

    private Bitmap getDefaultIcon() {
        if (mDefaultIcon == null) {
            mDefaultIcon = makeDefaultIcon();
        }
        return mDefaultIcon;
    }

    private CacheEntry cacheLocked(ComponentName componentName, ResolveInfo info,
                                   HashMap<Object, CharSequence> labelCache) {
        CacheEntry entry = mCache.get(componentName);
        if (entry == null) {
            entry = new CacheEntry();
            if (info != null) {
                ComponentName key = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                if (labelCache != null && labelCache.containsKey(key)) {
                    entry.title = labelCache.get(key).toString();
                } else {
                    entry.title = info.loadLabel(mPackageManager).toString();
                    if (labelCache != null) {
                        labelCache.put(key, entry.title);
                    }
                }
                ThemeFactory themes = ThemeFactory.get(mContext);
                themes.ensureInitialLoadComplete();
                entry.icon = themes.getTheme().getIcon(componentName, info.loadIcon(mPackageManager));
                if (getCalendarPackages().contains(info.activityInfo.packageName)) {
                    entry.icon = drawDayOfMonth(entry.icon);
                }
                mCache.put(componentName, entry);
            } else {
                // not resolved: show the class name and the default icon, and don't keep it
                entry.title = componentName == null ? "" : componentName.getShortClassName();
                entry.icon = getDefaultIcon();
            }
        }
        return entry;
    }
}
