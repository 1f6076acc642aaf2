/*
 * A frame layout unit that builds a recommendations request from its own settings and sends it
 * through its current fetch manager. It passes the returned list to a web view manager, whose web
 * view is set up on the first fetch. fetchContent and updateContent share one path; they differ
 * only in whether the listener hears that an update completed. An indeterminate progress bar at
 * the top shows while an accepted request is pending, and it can time out through a main-thread
 * handler. After onDestroy, fetches are refused and late callbacks are ignored.
 */
package com.cyratra.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cyratra.android.demand_view.TBLDemandViewManager;
import com.cyratra.android.global_components.advertisingid.TBLAdvertisingIdInfo;
import com.cyratra.android.global_components.configuration.TBLConfigManager;
import com.cyratra.android.global_components.monitor.TBLMonitorHelper;
import com.cyratra.android.global_components.network.TBLNetworkManager;
import com.cyratra.android.global_components.session.TBLSessionHolder;
import com.cyratra.android.listeners.TBLClassicListener;
import com.cyratra.android.plugins.TBLExternalPluginLoader;
import com.cyratra.android.tblweb.TBLWebViewManager;
import com.cyratra.android.tblweb.TBLWebViewPreloader;
import com.cyratra.android.tblweb.ml_events.MLEventsManager;
import com.cyratra.android.utils.TBLLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * A classic unit: a view that fetches its placement's recommendations from the server and shows
 * them in a web view, a preloaded one when the preloader has one.
 */
public class TBLClassicUnit extends FrameLayout implements TBLUnit {

    private static final String TAG = TBLClassicUnit.class.getSimpleName();

    /**
     * Not final, because setClassicFetchManager can swap it; each fetch uses whichever manager is
     * current at that moment.
     */
    private TBLClassicFetchManager mTBLClassicFetchManager;
    private TBLClassicListener mTBLClassicListener;
    private final TBLNetworkManager mTBLNetworkManager;
    private final TBLConfigManager mTBLConfigManager;
    private final TBLPublisherInfo mTBLPublisherInfo;
    private final TBLAdvertisingIdInfo mTBLAdvertisingIdInfo;
    private final TBLMonitorHelper mTBLMonitorHelper;
    private final TBLSessionHolder mTBLSessionHolder;
    private final TBLDemandViewManager mTBLDemandViewManager;
    private final TBLARAHandler mTBLARAHandler;
    private final TBLABTestAllocator mTBLABTestAllocator;
    private final TBLWebViewPreloader mTBLWebViewPreloader;
    private final boolean mIsComposeUnit;
    private final TBLExternalPluginLoader mTBLExternalPluginLoader;

    private TBLWebViewManager mTBLWebViewManager;
    private final ProgressBar mProgressBar;
    /**
     * Posts run on the main looper whichever thread builds the unit, so the progress bar timeout
     * fires on the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held as one Runnable instance so removeCallbacks cancels exactly the pending timeout that
     * showProgressBar posted.
     */
    private final Runnable mHideProgressBar = this::hideProgressBar;
    /**
     * Set once by onDestroy and never cleared; fetch and both network callbacks check it.
     */
    private boolean mIsDestroyed = false;

    /**
     * Merged into, never replaced: repeated setUnitExtraProperties calls accumulate, and a later
     * value for the same key wins.
     */
    private final HashMap<String, String> mUnitExtraProperties = new HashMap<>();
    private int mPlacementType;
    private String mPageUrl;
    private String mPageType;
    private String mPlacement;
    private String mMode;
    private String mOptionalWidgetStyle;
    private String mMediatedVia;
    private String mUserId;
    private String mTargetType;
    private String mPageId;
    private String mPublisherName;
    private String mTag;
    private String mViewId;
    private boolean mIsAddedToPage = false;
    /**
     * Tri-state: only an explicit false stops onContentResized from changing the web view's
     * height.
     */
    private Boolean mAutoResizeHeight = null;
    private boolean mShouldKeepViewId = true;
    private boolean mProgressBarEnabled = false;
    /**
     * In seconds; zero or less means no timeout, so the bar stays until a response or error hides
     * it.
     */
    private float mProgressBarDuration = 0;

    public TBLClassicUnit(Context context, TBLClassicFetchManager tblClassicFetchManager, TBLClassicListener tblClassicListener,
                          TBLNetworkManager tblNetworkManager, TBLConfigManager tblConfigManager, TBLPublisherInfo tblPublisherInfo,
                          TBLAdvertisingIdInfo tblAdvertisingIdInfo, TBLMonitorHelper tblMonitorHelper, TBLSessionHolder tblSessionHolder,
                          TBLDemandViewManager tblDemandViewManager, TBLARAHandler tblARAHandler, TBLABTestAllocator tblABTestAllocator,
                          TBLWebViewPreloader tblWebViewPreloader, boolean isComposeUnit, TBLExternalPluginLoader tblExternalPluginLoader) {
        super(context);
        mTBLClassicFetchManager = tblClassicFetchManager;
        mTBLClassicListener = tblClassicListener;
        mTBLNetworkManager = tblNetworkManager;
        mTBLConfigManager = tblConfigManager;
        mTBLPublisherInfo = tblPublisherInfo;
        mTBLAdvertisingIdInfo = tblAdvertisingIdInfo;
        mTBLMonitorHelper = tblMonitorHelper;
        mTBLSessionHolder = tblSessionHolder;
        mTBLDemandViewManager = tblDemandViewManager;
        mTBLARAHandler = tblARAHandler;
        mTBLABTestAllocator = tblABTestAllocator;
        mTBLWebViewPreloader = tblWebViewPreloader;
        mIsComposeUnit = isComposeUnit;
        mTBLExternalPluginLoader = tblExternalPluginLoader;

        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(GONE);
        // This bar is the first child; setUpWebView later inserts the web view at index 0, which
        // keeps the bar drawn above it.
        addView(mProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    @Override
    public void fetchContent() {
        fetch(false);
    }

    @Override
    public void updateContent() {
        fetch(true);
    }

    private void fetch(boolean isUpdate) {
        if (mIsDestroyed) {
            TBLLogger.e(TAG, "fetch on a destroyed unit");
            return;
        }
        if (mTBLWebViewManager == null) {
            setUpWebView();
        }

        TemplateJS templateJS = new TemplateJS();
        templateJS.addCustomQueryParams(getRequestParams());
        mTBLABTestAllocator.addAllocatedUserGroupToRequest(templateJS);

        // The fetch manager returns false when this unit fetched within its dedup timeout; in that
        // case this callback never runs.
        boolean started = mTBLClassicFetchManager.fetch(this, templateJS.getRecommendationsUrl(mTBLNetworkManager.getServerUrl()), new TBLNetworkManager.Callback() {
            @Override
            public void onResponse(String body) {
                // A response arriving after onDestroy is dropped, because the web view manager has
                // been destroyed and set to null by then.
                if (mIsDestroyed) {
                    return;
                }
                hideProgressBar();
                JSONArray items;
                try {
                    // The body must be a JSON object holding a list array; anything else goes
                    // through onError, so the listener hears a failure rather than nothing.
                    items = new JSONObject(body).getJSONArray("list");
                } catch (JSONException e) {
                    onError("Malformed recommendations: " + e.getMessage());
                    return;
                }
                mTBLWebViewManager.showRecommendations(items);
                if (mTBLClassicListener != null) {
                    mTBLClassicListener.onAdReceiveSuccess();
                    // onAdReceiveSuccess fires for both kinds of fetch; onUpdateContentCompleted
                    // follows it only for updateContent.
                    if (isUpdate) {
                        mTBLClassicListener.onUpdateContentCompleted();
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                if (mIsDestroyed) {
                    return;
                }
                hideProgressBar();
                TBLLogger.e(TAG, "Fetching " + mPlacement + " failed: " + errorMessage);
                if (mTBLClassicListener != null) {
                    mTBLClassicListener.onAdReceiveFail(errorMessage);
                }
            }
        });
        // Only an accepted fetch shows the bar, so a held-back duplicate never leaves it showing
        // with no callback to hide it.
        if (started) {
            showProgressBar();
        }
    }

    private HashMap<String, String> getRequestParams() {
        // Extras are copied first, so a fixed key below overwrites an extra of the same name,
        // keeping that extra's position. The linked map keeps insertion order, and that order
        // becomes the query parameter order.
        HashMap<String, String> params = new LinkedHashMap<>(mUnitExtraProperties);
        // A unit-level publisher name wins over the SDK-wide one.
        params.put("publisher", mPublisherName != null ? mPublisherName : mTBLPublisherInfo.getPublisherName());
        // Keys whose value is null stay in the map; TemplateJS leaves them out of the URL.
        params.put("placement", mPlacement);
        params.put("mode", mMode);
        params.put("placementType", String.valueOf(mPlacementType));
        params.put("pageUrl", mPageUrl);
        params.put("pageType", mPageType);
        params.put("pageId", mPageId);
        params.put("targetType", mTargetType);
        params.put("viewId", mViewId);
        params.put("session", mTBLSessionHolder.getSessionId());
        params.put("lang", Locale.getDefault().getLanguage());
        params.put("userId", mUserId);
        params.put("mediatedVia", mMediatedVia);
        params.put("widgetStyle", mOptionalWidgetStyle);
        return params;
    }

    /**
     * A preloaded web view is taken over and sent this unit's page and placement settings;
     * otherwise a new one without preload callbacks is built and registered. Either way the plugin
     * loader configures it, and it goes in at index 0, under the progress bar.
     */
    private void setUpWebView() {
        TBLWebView webView = mTBLWebViewPreloader.getPreloadedWebView();
        if (webView != null) {
            mTBLWebViewManager = TBLWebViewManager.takePreloadedWebView(mTBLWebViewPreloader, webView, this, mTBLPublisherInfo, mTBLClassicListener);
            // These values are read only now, so a setter called after the first fetch never
            // reaches the preloaded web view through this path.
            mTBLWebViewPreloader.sendPushCommandsToPreloadedWebView(mTBLWebViewManager, mPageType, mPageId, mPageUrl, mMode, mPlacement, mTargetType);
            webView.setVisibility(VISIBLE);
        } else {
            webView = new TBLWebView(getContext(), null);
            mTBLWebViewManager = new TBLWebViewManager(this, webView, mTBLNetworkManager, mTBLPublisherInfo, mTBLAdvertisingIdInfo,
                    mTBLConfigManager, new MLEventsManager(), mTBLMonitorHelper, mTBLClassicListener, mTBLSessionHolder,
                    mTBLDemandViewManager, mTBLARAHandler, mTBLABTestAllocator, mIsComposeUnit);
            mTBLWebViewManager.registerWebView();
        }
        mTBLExternalPluginLoader.addAdXRelatedConfigurationsToWebView(webView);
        addView(webView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The page in the web view reports its height, in CSS pixels.
     */
    public void onContentResized(int height) {
        // CSS pixels are scaled by display density: a height of 300 on a density 2.0 screen
        // becomes 600 px.
        int heightPx = Math.round(height * getResources().getDisplayMetrics().density);
        if (!Boolean.FALSE.equals(mAutoResizeHeight) && mTBLWebViewManager != null) {
            ViewGroup.LayoutParams params = mTBLWebViewManager.getWebView().getLayoutParams();
            params.height = heightPx;
            mTBLWebViewManager.getWebView().setLayoutParams(params);
        }
        // The listener hears the new height even when auto-resize is off and the web view keeps
        // its size.
        if (mTBLClassicListener != null) {
            mTBLClassicListener.onResize(heightPx);
        }
    }

    private void showProgressBar() {
        if (!mProgressBarEnabled) {
            return;
        }
        mProgressBar.setVisibility(VISIBLE);
        // Cancels any earlier timeout so each accepted fetch restarts the countdown: with a 2.5 s
        // duration, the bar hides 2500 ms after the latest accepted fetch unless a callback hides
        // it sooner.
        mMainHandler.removeCallbacks(mHideProgressBar);
        if (mProgressBarDuration > 0) {
            mMainHandler.postDelayed(mHideProgressBar, (long) (mProgressBarDuration * 1000));
        }
    }

    private void hideProgressBar() {
        mMainHandler.removeCallbacks(mHideProgressBar);
        mProgressBar.setVisibility(GONE);
    }

    @Override
    public void reset() {
        // Only clears shown content; the web view and its manager remain, so the next fetch reuses
        // them.
        hideProgressBar();
        if (mTBLWebViewManager != null) {
            mTBLWebViewManager.clear();
        }
    }

    public void onDestroy() {
        mIsDestroyed = true;
        // Drops every pending post, including the progress bar timeout, so nothing touches the
        // views after they are removed.
        mMainHandler.removeCallbacksAndMessages(null);
        removeAllViews();
        if (mTBLWebViewManager != null) {
            mTBLWebViewManager.destroy();
            // After this, reset finds no manager and does nothing; fetch stops at the destroyed
            // flag, so setUpWebView is not reached again.
            mTBLWebViewManager = null;
        }
    }

    @Override
    public void setViewId(String viewId) {
        // Read only when the next request is built, so a new id takes effect on the following
        // fetch.
        mViewId = viewId;
    }

    public String getPlacement() {
        return mPlacement;
    }

    public void setUnitExtraProperties(HashMap<String, String> unitExtraProperties) {
        mUnitExtraProperties.putAll(unitExtraProperties);
    }

    public void setTBLClassicListener(TBLClassicListener tblClassicListener) {
        mTBLClassicListener = tblClassicListener;
        // Before the first fetch there is no manager yet; setUpWebView hands it the listener that
        // is current at that point.
        if (mTBLWebViewManager != null) {
            mTBLWebViewManager.setTBLClassicListener(tblClassicListener);
        }
    }

    public TBLClassicFetchManager getTBLClassicFetchManager() {
        return mTBLClassicFetchManager;
    }

    public void setClassicFetchManager(TBLClassicFetchManager tblClassicFetchManager) {
        mTBLClassicFetchManager = tblClassicFetchManager;
    }

    public void setPlacementType(int placementType) {
        mPlacementType = placementType;
    }

    public void setPageUrl(String pageUrl) {
        mPageUrl = pageUrl;
    }

    public void setPageType(String pageType) {
        mPageType = pageType;
    }

    public void setPlacement(String placement) {
        mPlacement = placement;
    }

    public void setMode(String mode) {
        mMode = mode;
    }

    public void setAddedToPage() {
        mIsAddedToPage = true;
    }

    public void setProgressBarEnabled(boolean progressBarEnabled) {
        mProgressBarEnabled = progressBarEnabled;
    }

    public void setProgressBarColor(int progressBarColor) {
        mProgressBar.setIndeterminateTintList(ColorStateList.valueOf(progressBarColor));
    }

    /**
     * @param progressBarDuration the longest the progress bar shows, in seconds
     */
    public void setProgressBarDuration(float progressBarDuration) {
        mProgressBarDuration = progressBarDuration;
    }

    public void setOptionalWidgetStyle(String optionalWidgetStyle) {
        mOptionalWidgetStyle = optionalWidgetStyle;
    }

    public void setMediatedVia(String mediatedVia) {
        mMediatedVia = mediatedVia;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setTargetType(String targetType) {
        mTargetType = targetType;
    }

    public void setPageId(String pageId) {
        mPageId = pageId;
    }

    public void setPublisherName(String publisherName) {
        mPublisherName = publisherName;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    /**
     * @param autoResizeHeight null or true: the unit's height follows its content
     */
    public void setAutoResizeHeight(Boolean autoResizeHeight) {
        mAutoResizeHeight = autoResizeHeight;
    }

    public void setShouldKeepViewId(boolean shouldKeepViewId) {
        mShouldKeepViewId = shouldKeepViewId;
    }

    public void adjustUnitToType(@TBLPlacementType int placementType, boolean isReload) {
        // Only records the type, which goes out as placementType on the next request.
        mPlacementType = placementType;
    }
}
