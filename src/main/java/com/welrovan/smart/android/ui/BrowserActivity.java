/*
 * Loads a web search for the keyword passed through openKeyword in a full-screen WebView, with
 * JavaScript on.
 */
package com.welrovan.smart.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The in-app browser: shows a web search for a keyword; back steps through its pages.
 */
public class BrowserActivity extends Activity {
    private static final String EXTRA_KEYWORD = "keyword";
    private static final String SEARCH_URL = "https://www.google.com/search?q=";

    private WebView mWebView;

    public static void openKeyword(Activity activity, String keyword) {
        // The keyword travels as an extra that onCreate reads back.
        activity.startActivity(new Intent(activity, BrowserActivity.class).putExtra(EXTRA_KEYWORD, keyword));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A WebViewClient keeps followed links inside this WebView.
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);
        String keyword = getIntent().getStringExtra(EXTRA_KEYWORD);
        setTitle(keyword);
        // A missing keyword searches for an empty string; "red apple" is sent as red%20apple.
        mWebView.loadUrl(SEARCH_URL + Uri.encode(keyword == null ? "" : keyword));
    }

    @Override
    public void onBackPressed() {
        // Back goes through the WebView's history first, then closes the screen.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity finishes tearing down.
        mWebView.destroy();
        super.onDestroy();
    }
}
