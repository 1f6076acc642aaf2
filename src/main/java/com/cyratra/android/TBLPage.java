/*
 * Base for pages. It holds the shared network, configuration, advertising id and monitoring
 * managers, a list of the units it created, and a random page view id assigned at construction.
 */
package com.cyratra.android;

import com.cyratra.android.global_components.advertisingid.TBLAdvertisingIdInfo;
import com.cyratra.android.global_components.configuration.TBLConfigManager;
import com.cyratra.android.global_components.monitor.TBLMonitorHelper;
import com.cyratra.android.global_components.network.TBLNetworkManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A page of the app that holds units; its page view id ties the units' requests together.
 */
public abstract class TBLPage {

    protected TBLNetworkManager mTBLNetworkManager;
    protected TBLConfigManager mTBLConfigManager;
    protected TBLAdvertisingIdInfo mTBLAdvertisingIdInfo;
    protected TBLMonitorHelper mTBLMonitorHelper;

    /**
     * Soft references let otherwise unreachable units be reclaimed under memory pressure, so an
     * entry's get can return null.
     */
    protected final ArrayList<SoftReference<TBLUnit>> mCreatedWidgets = new ArrayList<>();
    protected String mPageViewId;

    TBLPage(TBLNetworkManager tblNetworkManager, TBLConfigManager tblConfigManager,
            TBLAdvertisingIdInfo tblAdvertisingIdInfo, TBLMonitorHelper tblMonitorHelper) {
        mTBLNetworkManager = tblNetworkManager;
        mTBLConfigManager = tblConfigManager;
        mTBLAdvertisingIdInfo = tblAdvertisingIdInfo;
        mTBLMonitorHelper = tblMonitorHelper;
        assignNewViewId();
    }

    /**
     * Gives a fresh random UUID on each call; the constructor calls it once, and a subclass can
     * call it again to start a new page view.
     */
    protected void assignNewViewId() {
        mPageViewId = UUID.randomUUID().toString();
    }
}
