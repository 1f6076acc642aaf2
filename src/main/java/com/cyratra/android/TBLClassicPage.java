/*
 * Builds a classic page from the SDK's shared managers. It hands them all to the base page, then
 * records the page URL and page type through the base's setters.
 */
package com.cyratra.android;

import com.cyratra.android.demand_view.TBLDemandViewManager;
import com.cyratra.android.global_components.advertisingid.TBLAdvertisingIdInfo;
import com.cyratra.android.global_components.configuration.TBLConfigManager;
import com.cyratra.android.global_components.monitor.TBLMonitorHelper;
import com.cyratra.android.global_components.network.TBLNetworkManager;
import com.cyratra.android.global_components.session.TBLSessionHolder;
import com.cyratra.android.plugins.TBLExternalPluginLoader;
import com.cyratra.android.tblweb.TBLWebViewPreloader;

/**
 * A page of classic units, made by {@link Taboola#getClassicPage(String, String)}.
 */
public class TBLClassicPage extends TBLClassicPageBase {

    TBLClassicPage(TBLNetworkManager tblNetworkManager, TBLConfigManager tblConfigManager,
                   TBLPublisherInfo tblPublisherInfo, TBLAdvertisingIdInfo tblAdvertisingIdInfo, TBLMonitorHelper tblMonitorHelper,
                   TBLSessionHolder tblSessionHolder, TBLDemandViewManager tblDemandViewManager,
                   TBLARAHandler tblARAHandler, TBLABTestAllocator tblabTestAllocator,
                   TBLWebViewPreloader tblWebViewPreloader, TBLExternalPluginLoader tblExternalPluginLoader,
                   String pageUrl, String pageType) {
        super(tblNetworkManager, tblConfigManager, tblPublisherInfo, tblAdvertisingIdInfo, tblMonitorHelper, tblSessionHolder,
                tblDemandViewManager, tblARAHandler, tblabTestAllocator, tblWebViewPreloader, tblExternalPluginLoader);
        // URL and type are set only after the base constructor finishes, through setters rather
        // than constructor arguments.
        setPageUrl(pageUrl);
        setPageType(pageType);
    }
}
