/*
 * Lets a preloaded web view report that its page failed to load.
 */
package com.cyratra.android;

import android.webkit.WebView;

public interface TBLPreloadedWebViewCallbacks {

    void preloadedWebViewFailedToLoadResources(WebView webView);
}
