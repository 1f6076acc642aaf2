package com.cyratra.android;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view a unit shows its recommendations in. A preloaded one tells its preloader when its
 * page fails to load.
 */
public class TBLWebView extends WebView {

    private final TBLPreloadedWebViewCallbacks mPreloadedWebViewCallbacks;

    public TBLWebView(Context context, TBLPreloadedWebViewCallbacks preloadedWebViewCallbacks) {
        super(context);
        mPreloadedWebViewCallbacks = preloadedWebViewCallbacks;
    }

    public void onFailedToLoadResources() {
        // Null for a web view built without a preloader, such as one a unit makes for itself; the
        // failure is then dropped.
        if (mPreloadedWebViewCallbacks != null) {
            mPreloadedWebViewCallbacks.preloadedWebViewFailedToLoadResources(this);
        }
    }
}
