/*
 * Keeps one process-wide SDK instance, built on the first init from the application context the
 * init provider stored, and uses it to make pages. The constructor wires the managers in
 * dependency order, starting from the network manager, and ends by requesting the configuration
 * for the publisher. Later init calls keep the existing managers and only replace the publisher
 * info and the preloader's publisher name, so only pages made afterwards see the new publisher.
 */
package com.cyratra.android;

import android.content.Context;

import com.cyratra.android.demand_view.TBLDemandViewManager;
import com.cyratra.android.global_components.advertisingid.TBLAdvertisingIdInfo;
import com.cyratra.android.global_components.configuration.TBLConfigManager;
import com.cyratra.android.global_components.monitor.TBLMonitorHelper;
import com.cyratra.android.global_components.network.TBLNetworkManager;
import com.cyratra.android.global_components.session.TBLSessionHolder;
import com.cyratra.android.plugins.TBLExternalPlugin;
import com.cyratra.android.plugins.TBLExternalPluginLoader;
import com.cyratra.android.tblweb.TBLWebViewPreloader;
import com.cyratra.android.utils.TBLLogger;

/**
 * The SDK's entry: init builds its managers once, fetches the configuration and joins the parts
 * that wait for it; pages are made with them afterwards.
 */
public class Taboola {

    private static final String TAG = Taboola.class.getSimpleName();

    /**
     * Set by TBLInitProvider when the app's process starts.
     */
    private static Context sApplicationContext;
    private static Taboola sInstance;

    private final TBLNetworkManager mNetworkManager;
    private final TBLConfigManager mConfigManager;
    private final TBLAdvertisingIdInfo mAdvertisingIdInfo;
    private final TBLMonitorHelper mMonitorHelper;
    private final TBLSessionHolder mSessionHolder;
    private final TBLDemandViewManager mDemandViewManager;
    private final TBLARAHandler mARAHandler;
    private final TBLABTestAllocator mABTestAllocator;
    private final TBLWebViewPreloader mWebViewPreloader;
    private final TBLExternalPluginLoader mExternalPluginLoader;
    private TBLPublisherInfo mPublisherInfo;

    private Taboola(Context context, TBLPublisherInfo publisherInfo) {
        mPublisherInfo = publisherInfo;
        mNetworkManager = new TBLNetworkManager();
        mConfigManager = new TBLConfigManager(mNetworkManager);
        mAdvertisingIdInfo = new TBLAdvertisingIdInfo();
        mMonitorHelper = new TBLMonitorHelper();
        mSessionHolder = new TBLSessionHolder();
        mDemandViewManager = new TBLDemandViewManager();
        mARAHandler = new TBLARAHandler(mNetworkManager, mConfigManager, context);
        // The allocator subscribes to the configuration before the preloader, which reads its group
        mABTestAllocator = new TBLABTestAllocator(context, mConfigManager);
        mWebViewPreloader = new TBLWebViewPreloader(context, mMonitorHelper, mAdvertisingIdInfo, mConfigManager,
                mSessionHolder, mNetworkManager, mARAHandler, mABTestAllocator);
        mExternalPluginLoader = new TBLExternalPluginLoader(mConfigManager);
        mExternalPluginLoader.loadPlugin(TBLExternalPlugin.TaboolaAdxPlugin.INSTANCE);
        // Started last, after every component that takes the configuration manager has been built.
        mConfigManager.fetchConfig(publisherInfo.getPublisherName());
    }

    static void setApplicationContext(Context context) {
        // Stores the application context rather than the given one, so the static field never
        // holds a shorter-lived context.
        sApplicationContext = context.getApplicationContext();
    }

    /**
     * The first call builds the SDK; a later one only changes the publisher.
     */
    public static void init(TBLPublisherInfo publisherInfo) {
        TBLLogger.d(TAG, "API:init() - publisher: " + publisherInfo.getPublisherName());
        if (sInstance == null) {
            sInstance = new Taboola(sApplicationContext, publisherInfo);
        }
        // Runs on every call, including the first, where it repeats the constructor's assignment.
        // The configuration request went out only once, with the first publisher's name: init with
        // publisher A and then B sends B's name only to the preloader and to pages made later.
        sInstance.mPublisherInfo = publisherInfo;
        sInstance.mWebViewPreloader.setPublisherName(publisherInfo.getPublisherName());
    }

    public static TBLClassicPage getClassicPage(String pageUrl, String pageType) {
        // A page needs the shared managers, so asking for one before init fails at once.
        if (sInstance == null) {
            throw new IllegalStateException("Taboola.init has not been called");
        }
        Taboola sdk = sInstance;
        // Publisher info is read at call time, so each page gets the publisher that was current
        // when it was made.
        return new TBLClassicPage(sdk.mNetworkManager, sdk.mConfigManager, sdk.mPublisherInfo, sdk.mAdvertisingIdInfo,
                sdk.mMonitorHelper, sdk.mSessionHolder, sdk.mDemandViewManager, sdk.mARAHandler, sdk.mABTestAllocator,
                sdk.mWebViewPreloader, sdk.mExternalPluginLoader, pageUrl, pageType);
    }
}
