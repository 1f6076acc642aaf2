/*
 * Keeps a pool of invisible web views that load a publisher template page ahead of time, so a
 * placement can take a view that is already warmed up. Preloading needs two things: the
 * configuration must be ready (onReady) and a publisher name must be set. Each of these calls
 * preloadWebViews, which fills the pool up to the configured count. Views are keyed by hashCode,
 * and that key is used by lookups, removal and the failure callback. Handing out a view adds a
 * replacement. Once failures reach the configured count, the whole pool is destroyed and a report
 * is sent.
 */
package com.cyratra.android.tblweb;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.cyratra.android.TBLABTestAllocator;
import com.cyratra.android.TBLARAHandler;
import com.cyratra.android.TBLPreloadedWebViewCallbacks;
import com.cyratra.android.TBLWebView;
import com.cyratra.android.global_components.TBLOnReadyListener;
import com.cyratra.android.global_components.advertisingid.TBLAdvertisingIdInfo;
import com.cyratra.android.global_components.configuration.TBLConfigManager;
import com.cyratra.android.global_components.monitor.TBLMonitorHelper;
import com.cyratra.android.global_components.network.TBLNetworkManager;
import com.cyratra.android.global_components.network.requests.kusto.TBLGlobalMessageKustoReport;
import com.cyratra.android.global_components.session.TBLSessionHolder;
import com.cyratra.android.tblweb.ml_events.MLEventsManager;
import com.cyratra.android.utils.TBLLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TBLWebViewPreloader implements TBLOnReadyListener, TBLPreloadedWebViewCallbacks {

    private static final String TAG = TBLWebViewPreloader.class.getSimpleName();

    private static final String CONFIGURATION_KEY_FOR_AMOUNT_OF_PRELOADED_WEBVIEWS = "numberOfPreloadedWebViews";
    private static final String MOBILE_LOADER_PUSH_PLACEMENT_PARAMETERS_MESSAGE = "preloadWebViewFlow";
    private static final String PRELOAD_TEMPLATE_URL = "https://cdn.cyratra.com/shared/preload_template.html?";
    private static final String PUBLISHER_KEY = "publisher=";

    private static final String PAGE_TYPE_KEY = "pageType";
    private static final String PAGE_ID_KEY = "pageId";
    private static final String PAGE_URL_KEY = "pageUrl";
    private static final String MODE_KEY = "mode";
    private static final String CONTAINER_KEY = "container";
    private static final String CONTAINER_VALUE = "taboola";
    private static final String PLACEMENT_KEY = "placement";
    private static final String TARGET_TYPE_KEY = "targetType";

    private final TBLMonitorHelper monitorHelper;
    private final Context applicationContext;
    private final TBLAdvertisingIdInfo advertisingIdInfo;
    private final TBLConfigManager configManager;
    private final TBLSessionHolder sessionHolder;
    private final TBLNetworkManager networkManager;
    private final TBLARAHandler araHandler;
    private final TBLABTestAllocator abTestAllocator;

    private String publisherName;
    /**
     * Read from the configuration in onReady, with a default of 0. At 0, preloadWebViews creates
     * no views.
     */
    private int amountOfPreloadedWebViews = 0;
    /**
     * Counts the distinct views marked as failed. It is reset to 0 when the pool is dropped.
     */
    private int amountOfFailedPreloadedWebViews = 0;

    /**
     * Keyed by each TBLWebView's hashCode. Callbacks receive a plain WebView and find its entry by
     * the same hash.
     */
    private final HashMap<Integer, TBLPreloadedWebView> preloadedWebViewPool = new HashMap<>();
    /**
     * Only onReady sets this. After onError alone it stays false, and preloadWebViews returns
     * early.
     */
    private boolean wasConfigurationInitialized = false;

    public TBLWebViewPreloader(Context context, TBLMonitorHelper monitorHelper, TBLAdvertisingIdInfo advertisingIdInfo,
                               TBLConfigManager configManager, TBLSessionHolder sessionHolder,
                               TBLNetworkManager networkManager, TBLARAHandler araHandler, TBLABTestAllocator abTestAllocator) {
        applicationContext = context;
        this.monitorHelper = monitorHelper;
        this.advertisingIdInfo = advertisingIdInfo;
        this.configManager = configManager;
        this.sessionHolder = sessionHolder;
        this.networkManager = networkManager;
        this.araHandler = araHandler;
        this.abTestAllocator = abTestAllocator;
        // onReady and onError both unsubscribe, so only the first configuration outcome is
        // handled.
        this.configManager.subscribeToConfigurationChanges(this);
    }

    public void setPublisherName(String taboolaPublisherName) {
        publisherName = taboolaPublisherName;
        // If the configuration is not ready yet, only the name is stored, and onReady does the
        // preloading later.
        preloadWebViews();
    }

    void preloadWebViews() {
        // All three conditions must pass: configuration received, a non-empty publisher name, and
        // a user who is not in the preload-disabled group.
        if (!wasConfigurationInitialized || TextUtils.isEmpty(publisherName) || abTestAllocator.isUserAllocatedToPreloadDisabledGroup()) {
            TBLLogger.d(TAG, "Unable to preload webviews because either: configured initialized -> " + wasConfigurationInitialized
                    + " publisher name is empty -> " + TextUtils.isEmpty(publisherName)
                    + " user is allocated to the disabled group " + abTestAllocator.isUserAllocatedToPreloadDisabledGroup());
            return;
        }

        // A full pool is destroyed and cleared before refilling, so calling this again replaces the
        // views instead of adding more.
        if (preloadedWebViewPool.size() >= amountOfPreloadedWebViews) {
            for (Map.Entry<Integer, TBLPreloadedWebView> pair : preloadedWebViewPool.entrySet()) {
                TBLPreloadedWebView preloadedWebView = pair.getValue();
                preloadedWebView.getWebViewManager().destroy();
            }
            preloadedWebViewPool.clear();
        }

        // For example, with a count of 2 and a full pool of 2, both old views are destroyed and 2
        // new ones are created. If the pool holds only 1 of the 2, that view is kept and 2 more
        // are added.
        for (int i = 0; i < amountOfPreloadedWebViews; i++) {
            TBLPreloadedWebView webViewEntrance = createPreloadedWebView(publisherName);
            preloadedWebViewPool.put(webViewEntrance.getPreloadedWebView().hashCode(), webViewEntrance);
        }
    }

    /**
     * Returns the first non-failed view in HashMap iteration order, which is not insertion order.
     * It returns null when the pool is empty or every entry has failed.
     */
    public TBLWebView getPreloadedWebView() {
        if (preloadedWebViewPool.isEmpty()) {
            TBLLogger.d(TAG, "preloaded webview pool is empty");
            return null;
        }

        TBLPreloadedWebView nextPreloadedWebView = null;

        for (Map.Entry<Integer, TBLPreloadedWebView> pair : preloadedWebViewPool.entrySet()) {
            TBLPreloadedWebView preloadedWebView = pair.getValue();
            if (preloadedWebView != null && !preloadedWebView.getDidWebViewFailToLoadResources()) {
                nextPreloadedWebView = preloadedWebView;
                break;
            }
        }

        if (nextPreloadedWebView != null) {
            // create a new instance and add it to the pool
            TBLPreloadedWebView newWebViewEntrance = createPreloadedWebView(publisherName);
            // The returned view stays in the pool, so each handout grows the pool by one until
            // removePreloadedWebView is called with that view's hash.
            preloadedWebViewPool.put(newWebViewEntrance.getPreloadedWebView().hashCode(), newWebViewEntrance);

            return nextPreloadedWebView.getPreloadedWebView();
        }

        return null;
    }

    private TBLPreloadedWebView createPreloadedWebView(String publisher) {
        // Passing this as the callbacks object sends load failures back to
        // preloadedWebViewFailedToLoadResources.
        TBLWebView webView = new TBLWebView(applicationContext, this);
        // The view loads while invisible, until a placement takes it.
        webView.setVisibility(View.INVISIBLE);
        TBLWebViewManager webViewManager = createPreloadedWebViewManager(webView);
        // The manager is registered before the template URL starts loading.
        webViewManager.registerWebView();

        webView.loadUrl(getTemplateUrl(publisher));

        return new TBLPreloadedWebView(webView, webViewManager);
    }

    private TBLWebViewManager createPreloadedWebViewManager(TBLWebView webView) {
        return new TBLWebViewManager(null,
                webView,
                networkManager,
                null,
                advertisingIdInfo,
                configManager,
                new MLEventsManager("sendABTestEvents"),
                monitorHelper,
                null,
                sessionHolder,
                null,
                araHandler,
                abTestAllocator,
                false);
    }

    /**
     * For example, publisher "pub" with allocation enabled and group "B" gives the template URL
     * followed by "publisher=pub&trc_evi=B". The publisher value is appended as given, without
     * encoding.
     */
    private String getTemplateUrl(String publisher) {
        StringBuilder result = new StringBuilder(PRELOAD_TEMPLATE_URL);
        result.append(PUBLISHER_KEY).append(publisher);
        if (abTestAllocator.getIsAllocationEnabled()) {
            result.append("&trc_evi=").append(abTestAllocator.getAllocatedUserGroup());
        }
        return result.toString();
    }

    /**
     * Returns null when no pooled view has this hash.
     */
    TBLWebViewManager getTBLWebViewManager(int hashCodeOfPreloadedWebView) {
        if (preloadedWebViewPool.containsKey(hashCodeOfPreloadedWebView)) {
            TBLPreloadedWebView preloadedWebView = preloadedWebViewPool.get(hashCodeOfPreloadedWebView);
            if (preloadedWebView != null) {
                return preloadedWebView.getWebViewManager();
            }
        }
        return null;
    }

    /**
     * Only removes the entry and does not destroy it, so the caller's view and manager stay alive.
     */
    void removePreloadedWebView(int hashCodeOfPreloadedWebView) {
        preloadedWebViewPool.remove(hashCodeOfPreloadedWebView);
    }

    /**
     * Does nothing when the manager is null. org.json drops a key whose value is null, so null
     * arguments are left out of the message.
     */
    public void sendPushCommandsToPreloadedWebView(TBLWebViewManager webViewManager, String pageType, String pageId, String pageUrl, String mode, String placement, String targetType) {
        if (webViewManager != null) {
            JSONObject placementProperties = new JSONObject();
            try {
                placementProperties.put(PAGE_TYPE_KEY, pageType);
                placementProperties.put(PAGE_ID_KEY, pageId);
                placementProperties.put(PAGE_URL_KEY, pageUrl);
                placementProperties.put(MODE_KEY, mode);
                placementProperties.put(CONTAINER_KEY, CONTAINER_VALUE);
                placementProperties.put(PLACEMENT_KEY, placement);
                placementProperties.put(TARGET_TYPE_KEY, targetType);

                webViewManager.emitTaboolaBridgeEventForPreloadFlow(MOBILE_LOADER_PUSH_PLACEMENT_PARAMETERS_MESSAGE, placementProperties.toString());

            } catch (Exception e) {
                TBLLogger.e(TAG, "Error creating placementProperties JSON object", e);
            }
        }
    }

    @Override
    public void onReady() {
        wasConfigurationInitialized = true;
        // Falls back to 0 views when the key is absent.
        amountOfPreloadedWebViews = configManager.getConfigValue(CONFIGURATION_KEY_FOR_AMOUNT_OF_PRELOADED_WEBVIEWS, 0);
        preloadWebViews();
        // Unsubscribing after the first ready signal means later configuration changes do not
        // resize or reload the pool.
        configManager.unsubscribeFromConfigurationChanges(this);
    }

    @Override
    public void onError(String errorMessage) {
        if (!TextUtils.isEmpty(errorMessage)) {
            TBLLogger.d(TAG, "There was an error getting the configuration " + errorMessage);
        }
        configManager.unsubscribeFromConfigurationChanges(this);
    }

    @Override
    public void preloadedWebViewFailedToLoadResources(WebView webView) {
        // Uses the same hashCode that was used as the pool key.
        int hashCodeOfFailedPreloadedWebView = webView.hashCode();

        if (preloadedWebViewPool.containsKey(hashCodeOfFailedPreloadedWebView)) {
            TBLPreloadedWebView failedPreloadedWebView = preloadedWebViewPool.get(hashCodeOfFailedPreloadedWebView);
            // The flag check ensures repeated failure callbacks for the same view are counted only
            // once.
            if (failedPreloadedWebView != null && !failedPreloadedWebView.getDidWebViewFailToLoadResources()) {
                failedPreloadedWebView.setDidWebViewFailToLoadResources(true);
                amountOfFailedPreloadedWebViews++;
            }
        }

        // once every configured preloaded webview has failed, drop the pool and report it
        if (amountOfFailedPreloadedWebViews >= amountOfPreloadedWebViews) {
            // destroy and remove existing webViews
            for (TBLPreloadedWebView preloadedWebView : preloadedWebViewPool.values()) {
                preloadedWebView.getWebViewManager().destroy();
            }
            preloadedWebViewPool.clear();

            // reset the failure counter
            amountOfFailedPreloadedWebViews = 0;
            // Sends the report after the pool has been cleared, with no callback for the result.
            networkManager.getKustoHandler().sendEventToKusto(new TBLGlobalMessageKustoReport(TAG + " all preloaded webviews failed to load"), null);
        }
    }
}
