/*
 * Holds one process-wide launcher state. getInstance(Context) creates it lazily from the
 * application context, and it owns the icon cache, the widget preview cache database and the
 * model. The constructor registers the model for package, external-app, locale, configuration and
 * internal date broadcasts. It also adds a relay that turns system date, time and time zone
 * changes into that internal date broadcast, sent only to this package. The launcher activity
 * attaches through setLauncher, the provider registers itself weakly through setLauncherProvider,
 * and the grid is built on first request.
 */
package com.welrovan.smart.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.config.MyAppFilter;

import java.lang.ref.WeakReference;

/**
 * The launcher's process-wide state: the icon cache, the model and its broadcast receiver, the
 * grid and the settings provider.
 */
public class LauncherAppState {
    private static final String SHARED_PREFERENCES_KEY = "com.welrovan.smart.android.prefs";

    /**
     * Set once by getInstance(Context); the no-argument getInstance() returns null until then.
     */
    private static LauncherAppState INSTANCE;
    /**
     * A weak reference, so this holder does not keep the provider alive; getLauncherProvider()
     * returns null when it was never set or has been collected.
     */
    private static WeakReference<LauncherProvider> sLauncherProvider;

    private final Context mContext;
    private final IconCache mIconCache;
    private final LauncherModelNew mModel;
    private final WidgetPreviewLoader.CacheDb mWidgetPreviewCacheDb;
    private DynamicGrid mDynamicGrid;

    public static LauncherAppState getInstance() {
        return INSTANCE;
    }

    public static synchronized LauncherAppState getInstance(Context context) {
        if (INSTANCE == null) {
            // The application context is stored rather than the caller's, so the singleton holds
            // no activity.
            INSTANCE = new LauncherAppState(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private LauncherAppState(Context context) {
        mContext = context;
        mIconCache = new IconCache(context);
        mWidgetPreviewCacheDb = new WidgetPreviewLoader.CacheDb(context);
        mModel = new LauncherModelNew(this, mIconCache, new MyAppFilter());

        // Register intent receivers
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: data uri, and an intent with data matches only a
        // filter that names its scheme.
        filter.addDataScheme("package");
        ContextCompat.registerReceiver(context, mModel, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // A second filter with no data scheme, since these broadcasts carry no data uri; the same
        // model receives both.
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction(LauncherModelNew.ACTION_DATE_CHANGED);
        ContextCompat.registerReceiver(context, mModel, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The day changes with the date, the time or the time zone: tell the model, whose
        // calendar icons show the day.
        filter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // setPackage limits the relayed broadcast to this app, where the model is
                // registered above for ACTION_DATE_CHANGED.
                context.sendBroadcast(new Intent(LauncherModelNew.ACTION_DATE_CHANGED).setPackage(context.getPackageName()));
            }
        }, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /** Hands the launcher to the model as the receiver of its binds. */
    LauncherModelNew setLauncher(Launcher launcher) {
        mModel.initialize(launcher);
        return mModel;
    }

    public Context getContext() {
        return mContext;
    }

    public IconCache getIconCache() {
        return mIconCache;
    }

    public LauncherModelNew getModel() {
        return mModel;
    }

    public WidgetPreviewLoader.CacheDb getWidgetPreviewCacheDb() {
        return mWidgetPreviewCacheDb;
    }

    public DynamicGrid getDynamicGrid() {
        if (mDynamicGrid == null) {
            // Created on the first call and reused by later calls.
            mDynamicGrid = new DynamicGrid(mContext);
        }
        return mDynamicGrid;
    }

    static void setLauncherProvider(LauncherProvider provider) {
        sLauncherProvider = new WeakReference<LauncherProvider>(provider);
    }

    public static LauncherProvider getLauncherProvider() {
        return sLauncherProvider == null ? null : sLauncherProvider.get();
    }

    /** New apps go to the all-apps list, which the hotseat button opens. */
    public static boolean isDisableAllApps() {
        return false;
    }

    public static String getSharedPreferencesKey() {
        return SHARED_PREFERENCES_KEY;
    }
}
