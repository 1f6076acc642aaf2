/*
 * Holds page-wide settings and shared collaborators for a group of classic units and applies them
 * to each unit as it joins the page. Builder-style setters only store values; build,
 * buildComposeUnit and addStoriesUnitToPage create units wired to the same fetch manager and
 * services, then go through addUnitToPage, which runs configureUnit and records the unit as a
 * SoftReference in mCreatedWidgets. Settings are copied into a unit when it is added, so a setter
 * called later does not reach units already added. refreshPage, fetchAllUnitsContent and resetPage
 * walk mCreatedWidgets, skipping entries the garbage collector has cleared.
 */
package com.cyratra.android;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import com.cyratra.android.demand_view.TBLDemandViewManager;
import com.cyratra.android.global_components.advertisingid.TBLAdvertisingIdInfo;
import com.cyratra.android.global_components.configuration.TBLConfigManager;
import com.cyratra.android.global_components.configuration.TBLPropertyResolver;
import com.cyratra.android.global_components.monitor.TBLMonitorHelper;
import com.cyratra.android.global_components.network.TBLNetworkManager;
import com.cyratra.android.global_components.session.TBLSessionHolder;
import com.cyratra.android.listeners.TBLClassicListener;
import com.cyratra.android.listeners.TBLStoriesListener;
import com.cyratra.android.plugins.TBLExternalPluginLoader;
import com.cyratra.android.stories.TBLStoriesUnit;
import com.cyratra.android.tblweb.TBLWebViewPreloader;
import com.cyratra.android.utils.TBLExtraProperty;
import com.cyratra.android.utils.TBLLogger;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public abstract class TBLClassicPageBase extends TBLPage {

    private static final String TAG = TBLClassicPage.class.getSimpleName();
    /**
     * Performs the per-unit refresh, fetch, reset and view-id hand-off for this page; created once
     * in the constructor.
     */
    private final ClassicPageCommonFunctionality mClassicPageCommonFunctionality;
    private TBLPublisherInfo mTBLPublisherInfo;
    private TBLClassicFetchManager mTBLClassicFetchManager;
    private TBLSessionHolder mTBLSessionHolder;
    private TBLDemandViewManager mTBLDemandViewManager;
    private TBLARAHandler mTBLARAHandler;
    private TBLABTestAllocator mTBLABTestAllocator;
    private TBLWebViewPreloader mTBLWebViewPreloader;
    private TBLExternalPluginLoader mTBLExternalPluginLoader;

    /**
     * Extra properties whose keys are not handled by the switch in setPageExtraProperties; this
     * same map object is handed to every unit configured afterwards.
     */
    private HashMap<String, String> mUnrecognizedExtraProperties;

    // Optional visual settings
    private Boolean mProgressBarEnabled = null;
    /**
     * Boxed so null means "not set": configureUnit then leaves the unit's own value alone.
     */
    private Integer mProgressColor = null;
    private Float mProgressBarDuration = null;
    private String mOptionalWidgetStyle;
    /**
     * Unlike the other boxed settings, configureUnit passes this to the unit even while it is
     * still null.
     */
    private Boolean mAutoResizeHeight = null;

    // Optional data settings
    private String mPageUrl;
    private String mPageType;
    private String mMediatedVia;
    private String mUserId;
    /**
     * This default and mPageId's are non-empty, so configureUnit forwards them unless a setter
     * replaces them with null or "".
     */
    private String mTargetType = "mix";
    private String mPageId = "auto";
    private String mPublisher;
    private String mTag;

    /**
     * Starts true, is overwritten from config in the constructor and may change again in
     * setPageExtraProperties; when false, refreshPage and fetchAllUnitsContent assign a new page
     * view id first.
     */
    private boolean mShouldKeepViewId = true;
    /**
     * Passed to the common helper both when configuring a unit and on refreshPage, so a change
     * affects units added or refreshed afterwards.
     */
    private boolean mRequireDistinctViewIdsOnUnits = false;

    /**
     * The fetch manager created here is shared by every unit this page builds.
     */
    TBLClassicPageBase(TBLNetworkManager tblNetworkManager, TBLConfigManager tblConfigManager,
                       TBLPublisherInfo tblPublisherInfo, TBLAdvertisingIdInfo tblAdvertisingIdInfo, TBLMonitorHelper tblMonitorHelper,
                       TBLSessionHolder tblSessionHolder, TBLDemandViewManager tblDemandViewManager,
                       TBLARAHandler tblARAHandler, TBLABTestAllocator tblabTestAllocator,
                       TBLWebViewPreloader tblWebViewPreloader, TBLExternalPluginLoader tblExternalPluginLoader) {
        super(tblNetworkManager, tblConfigManager, tblAdvertisingIdInfo, tblMonitorHelper);

        mTBLPublisherInfo = tblPublisherInfo;

        mUnrecognizedExtraProperties = new HashMap<>();

        // A configured KEEP_VIEW_ID value overrides the default true; with no config entry the
        // field stays true.
        mShouldKeepViewId = mTBLConfigManager.getConfigValue(TBLPropertyResolver.resolve(TBLExtraProperty.KEEP_VIEW_ID), mShouldKeepViewId);

        // Built from the inherited mTBLNetworkManager field rather than the constructor parameter.
        mTBLClassicFetchManager = new TBLClassicFetchManager(tblConfigManager, mTBLNetworkManager);

        mTBLSessionHolder = tblSessionHolder;
        mTBLDemandViewManager = tblDemandViewManager;

        mClassicPageCommonFunctionality = new ClassicPageCommonFunctionality();

        mTBLARAHandler = tblARAHandler;
        mTBLABTestAllocator = tblabTestAllocator;
        mTBLWebViewPreloader = tblWebViewPreloader;
        mTBLExternalPluginLoader = tblExternalPluginLoader;
    }

    @Deprecated
    public void refreshPage() {
        TBLLogger.d("TaboolaSDK", "API:TBLClassicPagerefreshPage()");
        // The new id is assigned before the loop so every unit is refreshed under the same page
        // view id.
        if (!mShouldKeepViewId) {
            assignNewViewId();
        }

        // Entries may be null or their referent cleared, so both are checked before calling into
        // the unit.
        for (SoftReference<TBLUnit> tblUnitReference : mCreatedWidgets) {
            if (tblUnitReference != null) {
                TBLUnit tblUnit = tblUnitReference.get();
                if (tblUnit != null) {
                    mClassicPageCommonFunctionality.callRefreshOnUnit(tblUnit, mRequireDistinctViewIdsOnUnits, mPageViewId);
                }
            }
        }
    }

    /**
     * Unlike refreshPage, the page view id is not handed to the units here; each unit is only
     * asked to fetch.
     */
    public void fetchAllUnitsContent() {
        if (!mShouldKeepViewId) {
            assignNewViewId();
        }

        for (SoftReference<TBLUnit> tblUnitReference : mCreatedWidgets) {
            if (tblUnitReference != null) {
                TBLUnit tblUnit = tblUnitReference.get();
                if (tblUnit != null) {
                    mClassicPageCommonFunctionality.callFetchContentOnUnit(tblUnit);
                }
            }
        }
    }

    /**
     * Leaves the page view id unchanged, whatever mShouldKeepViewId holds.
     */
    public void resetPage() {
        for (SoftReference<TBLUnit> tblUnitReference : mCreatedWidgets) {
            if (tblUnitReference != null) {
                TBLUnit tblUnit = tblUnitReference.get();
                if (tblUnit != null) {
                    mClassicPageCommonFunctionality.callResetOnUnit(tblUnit);
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void requireDistinctViewIdsOnUnits(boolean distinctViewIdsOnUnits) {
        mRequireDistinctViewIdsOnUnits = distinctViewIdsOnUnits;
    }

    /**
     * Returns the Page View identifier value.
     *
     * @return The Page View identifier value.
     */
    public String getPageViewId() {
        return mPageViewId;
    }

    /**
     * Returns the Fetch queue
     *
     * @return The {@link TBLClassicFetchManager}
     */
    public TBLClassicFetchManager getFetchQueue() {
        return mTBLClassicFetchManager;
    }

    /**
     * Sets the time during which TBLClassicFetchManager holds back repeated content fetches
     *
     * @param millis time in milliseconds
     * @see #fetchAllUnitsContent()
     */
    public void setSerialFetchTimeout(long millis) {
        // Delegates straight to the shared fetch manager, so it affects every unit using that
        // manager.
        mTBLClassicFetchManager.setDedupTimeoutMillis(millis);
    }

    public TBLClassicPageBase setPageUrl(String pageUrl) {
        mPageUrl = pageUrl;

        return this;
    }

    public TBLClassicPageBase setPageType(String pageType) {
        this.mPageType = pageType;
        return this;
    }

    public TBLClassicPageBase setProgressBarEnabled(boolean progressBarEnabled) {
        mProgressBarEnabled = progressBarEnabled;
        return this;
    }

    public TBLClassicPageBase setProgressBarColor(int progressColor) {
        mProgressColor = progressColor;
        return this;
    }

    public TBLClassicPageBase setProgressBarDuration(float progressBarDuration) {
        mProgressBarDuration = progressBarDuration;
        return this;
    }

    public TBLClassicPageBase setOptionalWidgetStyle(String optionalWidgetStyle) {
        mOptionalWidgetStyle = optionalWidgetStyle;
        return this;
    }

    public TBLClassicPageBase setAutoResizeHeight(boolean autoResizeHeight) {
        this.mAutoResizeHeight = autoResizeHeight;
        return this;
    }

    public TBLClassicPageBase setMediatedVia(String mediatedVia) {
        mMediatedVia = mediatedVia;
        return this;
    }

    public TBLClassicPageBase setUserId(String userId) {
        mUserId = userId;
        return this;
    }

    public TBLClassicPageBase setTargetType(String targetType) {
        mTargetType = targetType;
        return this;
    }

    public TBLClassicPageBase setPageId(String pageId) {
        mPageId = pageId;
        return this;
    }

    /**
     * Each key is resolved through TBLExtraProperty; two kinds are applied to the page at once and
     * everything else is kept for the units. Empty or null input returns without change.
     */
    public TBLClassicPageBase setPageExtraProperties(HashMap<String, String> extraPropertiesMap) {
        TBLLogger.d("TaboolaSDK", String.format("API:TBLClassicPagesetPageExtraProperties() - extraProperties = %s", extraPropertiesMap));

        if (extraPropertiesMap == null || extraPropertiesMap.isEmpty()) {
            return this;
        }

        for (String propertyKey : extraPropertiesMap.keySet()) {
            String propertyValue = extraPropertiesMap.get(propertyKey);

            TBLExtraProperty extraProperty = TBLExtraProperty.getExtraProperty(propertyKey);
            switch (extraProperty) {
                case KEEP_VIEW_ID: {
                    // Config wins over the caller: the parsed string is only the default, and the
                    // result is written back. With no config entry, passing "false" yields false
                    // and stores false in config.
                    mShouldKeepViewId = mTBLConfigManager.getConfigValue(propertyKey, Boolean.parseBoolean(propertyValue));
                    mTBLConfigManager.set(propertyKey, mShouldKeepViewId);
                }
                break;
                case SET_FETCH_POLICY: {
                    @FetchPolicy.PolicyDef
                    String fetchPolicy = null;

                    // Only "0" and "1" go through the numeric conversion; e.g. "1" becomes
                    // FetchPolicy.covertFetchPolicy(1).
                    if (propertyValue.equals("0") || propertyValue.equals("1")) {
                        fetchPolicy = FetchPolicy.covertFetchPolicy(Integer.parseInt(propertyValue));
                    }
                    // Any other string, or a conversion that returns null, falls back to the
                    // config value with the raw string as the default.
                    if (fetchPolicy == null) {
                        fetchPolicy = mTBLConfigManager.getConfigValue(propertyKey, propertyValue);
                    }

                    // The chosen policy is both stored in config and applied to the shared fetch
                    // queue.
                    mTBLConfigManager.set(propertyKey, fetchPolicy);
                    mTBLClassicFetchManager.setFetchQueuePolicy(fetchPolicy);
                }
                break;
                default: {
                    // A repeated key overwrites the earlier value.
                    mUnrecognizedExtraProperties.put(propertyKey, propertyValue);
                }
            }
        }

        return this;
    }

    /**
     * Returns the live map, not a copy, so changes made through it reach units configured later.
     */
    HashMap<String, String> getUnrecognizedExtraProperties() {
        return mUnrecognizedExtraProperties;
    }

    public TBLClassicPageBase setPublisher(String publisher) {
        mPublisher = publisher;
        return this;
    }

    public TBLClassicPageBase setTag(String tag) {
        mTag = tag;
        return this;
    }

    /**
     * Creates a new Stories instance to be embedded in the parent {@link TBLPage}
     *
     * @param context   presenting Activity
     * @param placement placement to be set in card units built and embedded inside Stories
     * @param mode      mode to be set in card units built and embedded inside Stories
     * @param listener  instance of TBLStoriesListener that clients can implement to get internal Stories
     *                  callbacks
     * @return instance of TBLStoriesUnit
     */
    public TBLStoriesUnit buildStoriesUnit(Context context, String placement, String mode, TBLStoriesListener listener) {
        // The stories unit is created first, then a classic unit is built for it and registered
        // with this page.
        TBLStoriesUnit tblStoriesUnit = new TBLStoriesUnit(context, listener);

        addStoriesUnitToPage(context, tblStoriesUnit, placement, mode, listener);

        return tblStoriesUnit;
    }

    /**
     * Adds a TBLStoriesUnit that was created independently of the parent TBLPage instance
     *
     * @param context        presenting Activity
     * @param tblStoriesUnit Stories Unit instance to be added to this TBLPage
     * @param placement      placement to be set in card units built and embedded inside Stories
     * @param mode           mode to be set in card units built and embedded inside Stories
     * @param listener       instance of TBLStoriesListener that clients can implement to get internal Stories
     *                       callbacks
     */
    public void addStoriesUnitToPage(Context context, TBLStoriesUnit tblStoriesUnit, String placement, String mode, TBLStoriesListener listener) {
        // With no stories unit, nothing is built or added.
        if (tblStoriesUnit == null) {
            TBLLogger.e(TAG, "Error adding Stories Unit to Page, internal ClassicUnit is null.");
            return;
        }

        // A null listener is only logged; the stories unit then keeps whatever listener it was
        // constructed with.
        if (listener == null) {
            TBLLogger.e(TAG, "Notice, tblStoriesListener is null..");
        } else {
            tblStoriesUnit.setTBLStoriesListener(listener);
        }

        TBLClassicUnit tblClassicUnit = new TBLClassicUnit(context, mTBLClassicFetchManager, listener,
                mTBLNetworkManager, mTBLConfigManager, mTBLPublisherInfo, mTBLAdvertisingIdInfo, mTBLMonitorHelper, mTBLSessionHolder,
                mTBLDemandViewManager, mTBLARAHandler, mTBLABTestAllocator,
                mTBLWebViewPreloader, false, mTBLExternalPluginLoader);

        // Double-brace initialization creates an anonymous HashMap subclass; this property is set
        // before addUnitToPage, whose configureUnit then calls setUnitExtraProperties again with
        // the page's unrecognized properties.
        tblClassicUnit.setUnitExtraProperties(new HashMap<String, String>() {{
            put("keepDependencies", "true");
        }});

        // The internal unit is always added with placement type 3, whatever the caller wants.
        addUnitToPage(tblClassicUnit, placement, mode, 3, listener);

        // The classic unit is handed over only after it has been configured and recorded in
        // mCreatedWidgets.
        tblStoriesUnit.setupClassicUnit(tblClassicUnit);
    }

    public TBLClassicUnit build(Context context, String placement, String mode, int placementType, TBLClassicListener listener) {
        TBLLogger.d("TaboolaSDK", String.format("API:TBLClassicPagebuild() - placement: %s mode: %s placementType: %s", placement, mode, placementType));
        // The same listener goes to the constructor and to addUnitToPage, so it is set on the unit
        // twice when non-null.
        TBLClassicUnit tblClassicUnit = new TBLClassicUnit(context, mTBLClassicFetchManager, listener,
                mTBLNetworkManager, mTBLConfigManager, mTBLPublisherInfo, mTBLAdvertisingIdInfo, mTBLMonitorHelper, mTBLSessionHolder,
                mTBLDemandViewManager, mTBLARAHandler, mTBLABTestAllocator,
                mTBLWebViewPreloader, false, mTBLExternalPluginLoader);
        addUnitToPage(tblClassicUnit, placement, mode, placementType, listener);

        return tblClassicUnit;
    }

    public TBLClassicComposeUnit buildComposeUnit(Context context, String placement, String mode, @TBLPlacementType int placementType, TBLClassicListener listener) {
        TBLLogger.d("TaboolaSDK", String.format("API:TBLClassicPagebuildComposeUnit() - placement: %s mode: %s placementType: %s", placement, mode, placementType));
        // TBLClassicComposeUnit is accepted by addUnitToPage as a TBLClassicUnit, so it gets the
        // same page configuration.
        TBLClassicComposeUnit tblClassicComposeUnit = new TBLClassicComposeUnit(context, mTBLClassicFetchManager, listener,
                mTBLNetworkManager, mTBLConfigManager, mTBLPublisherInfo, mTBLAdvertisingIdInfo, mTBLMonitorHelper, mTBLSessionHolder,
                mTBLDemandViewManager, mTBLARAHandler, mTBLABTestAllocator,
                mTBLWebViewPreloader, mTBLExternalPluginLoader);
        addUnitToPage(tblClassicComposeUnit, placement, mode, placementType, listener);

        return tblClassicComposeUnit;
    }


    /**
     * Adds a TBLClassicUnit that was created independently of the parent TBLPage instance
     *
     * @param tblClassicUnit TBLClassicUnit to configure and add to the page.
     * @param placement      placement name to be reported
     * @param mode           mode name to be reported
     * @param placementType  placement type to be reported
     * @param listener       instance of TBLClassicListener that clients can implement to get internal callbacks
     */
    public void addUnitToPage(TBLClassicUnit tblClassicUnit, String placement, String mode, int placementType, TBLClassicListener listener) {
        TBLLogger.d("TaboolaSDK", String.format("API:TBLClassicPageaddUnitToPage() - placement: %s mode: %s placementType: %s", placement, mode, placementType));
        // A null listener is only logged, leaving any listener given to the unit's constructor in
        // place.
        if (listener == null) {
            TBLLogger.e(TAG, "Notice, tblClassicListener is null..");
        } else {
            tblClassicUnit.setTBLClassicListener(listener);
        }

        // Uses the page URL and type stored at this moment; later calls to setPageUrl or
        // setPageType do not reach this unit.
        configureUnit(tblClassicUnit, placementType, mPageUrl, mPageType, placement, mode);

        // A SoftReference keeps the page from holding units strongly; the garbage collector may
        // clear it under memory pressure, which the page-wide loops allow for.
        mCreatedWidgets.add(new SoftReference<TBLUnit>(tblClassicUnit));
    }

    /**
     * Configures generic parameters supplied to the Page.
     *
     * @param tblClassicUnit TBLClassicUnit to configure
     * @param placementType  placement type to be reported
     * @param pageUrl        the page URL chosen by the publisher
     * @param pageType       the page Type assigned by the publisher
     */
    private void configureUnit(TBLClassicUnit tblClassicUnit, int placementType, String pageUrl, String pageType, String placement, String mode) {
        // Units built independently may have no fetch manager; only then is the page's shared one
        // attached.
        if (tblClassicUnit.getTBLClassicFetchManager() == null) {
            tblClassicUnit.setClassicFetchManager(mTBLClassicFetchManager);
        }
        tblClassicUnit.setPlacementType(placementType);
        tblClassicUnit.setPageUrl(pageUrl);
        tblClassicUnit.setPageType(pageType);
        tblClassicUnit.setPlacement(placement);
        tblClassicUnit.setMode(mode);

        // Marked as added before the optional settings are copied over.
        tblClassicUnit.setAddedToPage();
        if (mProgressBarEnabled != null) {
            tblClassicUnit.setProgressBarEnabled(mProgressBarEnabled);
        }

        if (mProgressColor != null) {
            tblClassicUnit.setProgressBarColor(mProgressColor);
        }

        if (mProgressBarDuration != null) {
            tblClassicUnit.setProgressBarDuration(mProgressBarDuration);
        }

        // TextUtils.isEmpty is true for both null and "", so empty strings never overwrite the
        // unit's values.
        if (!TextUtils.isEmpty(mOptionalWidgetStyle)) {
            tblClassicUnit.setOptionalWidgetStyle(mOptionalWidgetStyle);
        }

        if (!TextUtils.isEmpty(mMediatedVia)) {
            tblClassicUnit.setMediatedVia(mMediatedVia);
        }

        if (!TextUtils.isEmpty(mUserId)) {
            tblClassicUnit.setUserId(mUserId);
        }
        if (!TextUtils.isEmpty(mTargetType)) {
            tblClassicUnit.setTargetType(mTargetType);
        }
        if (!TextUtils.isEmpty(mPageId)) {
            tblClassicUnit.setPageId(mPageId);
        }
        if (mUnrecognizedExtraProperties != null) {
            tblClassicUnit.setUnitExtraProperties(mUnrecognizedExtraProperties);
        }
        if (!TextUtils.isEmpty(mPublisher)) {
            tblClassicUnit.setPublisherName(mPublisher);
        }
        if (!TextUtils.isEmpty(mTag)) {
            tblClassicUnit.setTag(mTag);
        }

        tblClassicUnit.setAutoResizeHeight(mAutoResizeHeight);
        tblClassicUnit.setShouldKeepViewId(mShouldKeepViewId);

        // Hand the page view id to the unit, optionally as a distinct one per unit
        mClassicPageCommonFunctionality.setViewIdToUnit(tblClassicUnit, mRequireDistinctViewIdsOnUnits, mPageViewId);
        // Runs last, after all settings and the view id are in place.
        tblClassicUnit.adjustUnitToType(placementType, false);
    }

    @VisibleForTesting
    void setTaboolaClassicFetchManagerMock(TBLClassicFetchManager taboolaClassicFetchManagerMock) {
        this.mTBLClassicFetchManager = taboolaClassicFetchManagerMock;
    }
}
