/*
 * Pairs a preloaded web view with the manager created for it. It also carries a flag that records
 * whether the view's resources failed to load.
 */
package com.cyratra.android.tblweb;

import com.cyratra.android.TBLWebView;

public class TBLPreloadedWebView {
    private final TBLWebView mWebView;
    private final TBLWebViewManager mWebViewManager;
    /**
     * False until the preloader marks the view as failed. Views with this flag set are skipped
     * when one is handed out.
     */
    private boolean mDidWebViewFailToLoadResources;

    public TBLPreloadedWebView(TBLWebView webView, TBLWebViewManager manager) {
        mWebView = webView;
        mWebViewManager = manager;
    }

    public TBLWebView getPreloadedWebView() {
        return mWebView;
    }

    public TBLWebViewManager getWebViewManager() {
        return mWebViewManager;
    }

    public void setDidWebViewFailToLoadResources(boolean didWebViewFailToLoadResources) {
        mDidWebViewFailToLoadResources = didWebViewFailToLoadResources;
    }

    public boolean getDidWebViewFailToLoadResources() {
        return mDidWebViewFailToLoadResources;
    }
}
