/*
 * Builds a classic unit exactly as its parent does, from the same collaborators, except that it
 * always passes true for the compose flag. That flag reaches only the web view manager the parent
 * creates when no preloaded web view is available, so a compose unit differs from a plain one only
 * on that path.
 */
package com.cyratra.android;

import android.content.Context;

import com.cyratra.android.demand_view.TBLDemandViewManager;
import com.cyratra.android.global_components.advertisingid.TBLAdvertisingIdInfo;
import com.cyratra.android.global_components.configuration.TBLConfigManager;
import com.cyratra.android.global_components.monitor.TBLMonitorHelper;
import com.cyratra.android.global_components.network.TBLNetworkManager;
import com.cyratra.android.global_components.session.TBLSessionHolder;
import com.cyratra.android.listeners.TBLClassicListener;
import com.cyratra.android.plugins.TBLExternalPluginLoader;
import com.cyratra.android.tblweb.TBLWebViewPreloader;

/**
 * A classic unit made for a compose screen.
 */
public class TBLClassicComposeUnit extends TBLClassicUnit {

    public TBLClassicComposeUnit(Context context, TBLClassicFetchManager tblClassicFetchManager, TBLClassicListener tblClassicListener,
                                 TBLNetworkManager tblNetworkManager, TBLConfigManager tblConfigManager, TBLPublisherInfo tblPublisherInfo,
                                 TBLAdvertisingIdInfo tblAdvertisingIdInfo, TBLMonitorHelper tblMonitorHelper, TBLSessionHolder tblSessionHolder,
                                 TBLDemandViewManager tblDemandViewManager, TBLARAHandler tblARAHandler, TBLABTestAllocator tblABTestAllocator,
                                 TBLWebViewPreloader tblWebViewPreloader, TBLExternalPluginLoader tblExternalPluginLoader) {
        // The fourteenth argument is the isComposeUnit flag; every other argument passes straight
        // through in the parent's order, so a change to the parent's parameter list must be
        // mirrored here.
        super(context, tblClassicFetchManager, tblClassicListener, tblNetworkManager, tblConfigManager, tblPublisherInfo,
                tblAdvertisingIdInfo, tblMonitorHelper, tblSessionHolder, tblDemandViewManager, tblARAHandler, tblABTestAllocator,
                tblWebViewPreloader, true, tblExternalPluginLoader);
    }
}
