/*
 * Sets up a unit's web view and handles the page it shows. registerWebView enables JavaScript,
 * adds the resize bridge and installs a client that turns navigations to known item URLs into
 * clicks. showRecommendations stores the items and loads the page built from them; findItem later
 * matches clicked URLs against those stored items. The unit and listener can be null, either
 * before a preloaded manager joins a unit or after destroy, so each use checks them.
 * registerWebView needs to run before a page loads, or its link clicks reach the web view
 * unintercepted.
 */
package com.cyratra.android.tblweb;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyratra.android.TBLABTestAllocator;
import com.cyratra.android.TBLARAHandler;
import com.cyratra.android.TBLClassicUnit;
import com.cyratra.android.TBLPublisherInfo;
import com.cyratra.android.TBLWebView;
import com.cyratra.android.TemplateJS;
import com.cyratra.android.demand_view.TBLDemandViewManager;
import com.cyratra.android.global_components.advertisingid.TBLAdvertisingIdInfo;
import com.cyratra.android.global_components.configuration.TBLConfigManager;
import com.cyratra.android.global_components.monitor.TBLMonitorHelper;
import com.cyratra.android.global_components.network.TBLNetworkManager;
import com.cyratra.android.global_components.session.TBLSessionHolder;
import com.cyratra.android.listeners.TBLClassicListener;
import com.cyratra.android.tblweb.ml_events.MLEventsManager;
import com.cyratra.android.utils.TBLLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a unit's web view: its bridge and client, the page of recommendations it shows, and the
 * clicks on them. A preloaded web view's manager is made without a unit and joins one when the unit
 * takes the view.
 */
public class TBLWebViewManager {

    private static final String TAG = TBLWebViewManager.class.getSimpleName();

    /**
     * Stays null for a preloaded manager until takePreloadedWebView sets it, and is nulled again
     * by destroy.
     */
    private TBLClassicUnit mTBLClassicUnit;
    private final TBLWebView mTBLWebView;
    private final TBLNetworkManager mTBLNetworkManager;
    private TBLPublisherInfo mTBLPublisherInfo;
    private TBLClassicListener mTBLClassicListener;
    private final TBLSessionHolder mTBLSessionHolder;
    private final TBLARAHandler mTBLARAHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * The items of the page currently shown. It starts empty, so no navigation counts as a click
     * before the first page.
     */
    private JSONArray mItems = new JSONArray();

    public TBLWebViewManager(TBLClassicUnit tblClassicUnit, TBLWebView tblWebView, TBLNetworkManager tblNetworkManager,
                             TBLPublisherInfo tblPublisherInfo, TBLAdvertisingIdInfo tblAdvertisingIdInfo,
                             TBLConfigManager tblConfigManager, MLEventsManager mlEventsManager, TBLMonitorHelper tblMonitorHelper,
                             TBLClassicListener tblClassicListener, TBLSessionHolder tblSessionHolder,
                             TBLDemandViewManager tblDemandViewManager, TBLARAHandler tblARAHandler,
                             TBLABTestAllocator tblABTestAllocator, boolean isComposeUnit) {
        mTBLClassicUnit = tblClassicUnit;
        mTBLWebView = tblWebView;
        mTBLNetworkManager = tblNetworkManager;
        mTBLPublisherInfo = tblPublisherInfo;
        mTBLClassicListener = tblClassicListener;
        mTBLSessionHolder = tblSessionHolder;
        mTBLARAHandler = tblARAHandler;
    }

    /**
     * Takes a preloaded web view out of the preloader's pool, whose place the preloader has already
     * filled, and joins its manager to the unit.
     */
    public static TBLWebViewManager takePreloadedWebView(TBLWebViewPreloader preloader, TBLWebView preloadedWebView,
                                                         TBLClassicUnit tblClassicUnit, TBLPublisherInfo tblPublisherInfo,
                                                         TBLClassicListener tblClassicListener) {
        // The preloader keys its managers by the web view's hashCode, so the same key is used both
        // to fetch the manager and to remove the view.
        int hashCode = preloadedWebView.hashCode();
        TBLWebViewManager manager = preloader.getTBLWebViewManager(hashCode);
        preloader.removePreloadedWebView(hashCode);
        // Overwrites the fields a preloaded manager was built with, so later clicks report this
        // unit's placement, publisher and listener.
        manager.mTBLClassicUnit = tblClassicUnit;
        manager.mTBLPublisherInfo = tblPublisherInfo;
        manager.mTBLClassicListener = tblClassicListener;
        return manager;
    }

    public TBLWebView getWebView() {
        return mTBLWebView;
    }

    public void setTBLClassicListener(TBLClassicListener tblClassicListener) {
        mTBLClassicListener = tblClassicListener;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void registerWebView() {
        mTBLWebView.getSettings().setJavaScriptEnabled(true);
        mTBLWebView.addJavascriptInterface(new Bridge(), TemplateJS.BRIDGE_NAME);
        mTBLWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only exact URL matches count as item clicks. Returning false lets the web view
                // load any other URL itself.
                JSONObject item = findItem(url);
                if (item == null) {
                    return false;
                }
                onItemClick(item);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a main-frame failure counts as a load failure; errors on images or scripts
                // inside the page are ignored.
                if (request.isForMainFrame()) {
                    mTBLWebView.onFailedToLoadResources();
                }
            }
        });
    }

    public void emitTaboolaBridgeEventForPreloadFlow(String eventName, String jsonPayload) {
        // quote turns the name into an escaped JavaScript string, while the payload is inserted as
        // is and must be a valid expression. For example, "ready" with {"a":1} runs
        // window.dispatchEvent(new CustomEvent("ready",{detail:{"a":1}})).
        mTBLWebView.evaluateJavascript("window.dispatchEvent(new CustomEvent(" + JSONObject.quote(eventName)
                + ",{detail:" + jsonPayload + "}));", null);
    }

    public void showRecommendations(JSONArray items) {
        // Stored before loading, so clicks on the new page match the new items.
        mItems = items;
        // The base URL makes relative links in the page resolve against the server address.
        mTBLWebView.loadDataWithBaseURL(mTBLNetworkManager.getServerUrl() + "/", TemplateJS.buildPage(items), "text/html", "utf-8", null);
    }

    public void clear() {
        // With no stored items, no later navigation is matched as a click.
        mItems = new JSONArray();
        mTBLWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
    }

    public void destroy() {
        // Drops resize callbacks still queued on this handler, so none of them reach the unit
        // after teardown.
        mMainHandler.removeCallbacksAndMessages(null);
        mTBLWebView.removeJavascriptInterface(TemplateJS.BRIDGE_NAME);
        mTBLWebView.destroy();
        mTBLClassicUnit = null;
        mTBLClassicListener = null;
    }

    private JSONObject findItem(String url) {
        // A linear scan in which the first match wins, so with duplicate URLs the earlier item is
        // used. Entries that are not objects are skipped.
        for (int i = 0; i < mItems.length(); i++) {
            JSONObject item = mItems.optJSONObject(i);
            if (item != null && url.equals(item.optString("url"))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Registers an item's attribution source, reports the click to the server, and opens the item
     * unless the listener handles the click itself.
     */
    private void onItemClick(JSONObject item) {
        Context context = mTBLWebView.getContext();
        String itemId = item.optString("id");
        String url = item.optString("url");
        // Any origin other than exactly "sponsored" counts as organic, including a missing one.
        boolean isOrganic = !"sponsored".equals(item.optString("origin"));
        String placement = mTBLClassicUnit != null ? mTBLClassicUnit.getPlacement() : null;

        String registerSourceUrl = item.optString("registerSourceUrl");
        // optString gives an empty string when the key is absent, so items without a source URL
        // skip registration.
        if (!registerSourceUrl.isEmpty()) {
            mTBLARAHandler.registerSourceARA(registerSourceUrl, context, null);
        }

        try {
            // org.json drops a key whose value is null, so the event omits placement or publisher
            // when no unit or publisher info is set.
            JSONObject event = new JSONObject().put("type", "click").put("item", itemId).put("placement", placement)
                    .put("publisher", mTBLPublisherInfo != null ? mTBLPublisherInfo.getPublisherName() : null)
                    .put("session", mTBLSessionHolder.getSessionId());
            // Posted with no callback, so the result is ignored. The report and the registration
            // happen before the listener is asked, so both still occur when the app handles the
            // click itself.
            mTBLNetworkManager.post(mTBLNetworkManager.getServerUrl() + "/events", event.toString(), null);
        } catch (Exception e) {
            TBLLogger.e(TAG, e.getLocalizedMessage());
        }

        // With no listener, the SDK opens the item itself.
        boolean sdkOpensItem = mTBLClassicListener == null
                || mTBLClassicListener.onItemClick(placement, itemId, url, isOrganic, item.optString("customData", null));
        if (sdkOpensItem) {
            try {
                // The new-task flag lets the start work when the web view's context is not an
                // Activity. Only ActivityNotFoundException is caught here.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                TBLLogger.e(TAG, "No app opens " + url);
            }
        }
    }

    private class Bridge {
        @JavascriptInterface
        public void onResize(int height) {
            // JavaScript interface calls arrive on a web view background thread, so the resize is
            // moved onto the main thread before it touches the unit.
            mMainHandler.post(() -> {
                if (mTBLClassicUnit != null) {
                    mTBLClassicUnit.onContentResized(height);
                }
            });
        }
    }
}
