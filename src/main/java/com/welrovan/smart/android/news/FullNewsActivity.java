/*
 * Shows web pages in an in-app WebView screen and offers static helpers that choose how a link is
 * opened from another activity. Most helpers try a Custom Tab when the helper class says one can
 * open the URL, pinning the package to use. Otherwise they start this activity with a title and
 * URL in the intent extras. One entry point first asks for agreement to a notice through a dialog
 * and remembers the answer in shared preferences. The activity reads the extras in onCreate, loads
 * the URL, mirrors page progress into a progress bar, and forwards lifecycle and back events to
 * the WebView.
 */
package com.welrovan.smart.android.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.browser.customtabs.CustomTabsIntent;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.welrovan.smart.android.core.utils.CustomTabActivityHelper;

@SuppressWarnings("deprecation")
public class FullNewsActivity extends LocalizationFragmentActivity {
    /**
     * Assigned in initView. The lifecycle methods check it for null before use.
     */
    private WebView mView;
    private ProgressBar mProgress;
    /**
     * Intent extra keys shared by the launching helpers and onCreate.
     */
    private static final String EXTRA_TITLE = "news_title";
    private static final String EXTRA_URL = "news_url";

    public static void openGameZop(final String url, final Activity launcher) {
        SharedPreferences pref = launcher.getSharedPreferences("GameZop", FullNewsActivity.MODE_PRIVATE);
        // Only URLs starting with http pass, which includes https; other URLs are dropped
        // silently. If the stored flag is set the link opens directly, otherwise the notice dialog
        // is shown.
        if (!url.startsWith("http")) return;
        if (pref.getBoolean("eula_accepted", false)) {
            open(launcher, url);
        } else {
            @SuppressLint("InflateParams") View content = launcher.getLayoutInflater().inflate(R.layout.dialog_notice, null);
            final CheckBox checkBox = content.findViewById(R.id.check);
            // The read-more link opens the bundled agreement page inside this activity.
            content.findViewById(R.id.readmore).setOnClickListener(v -> FullNewsActivity.openDisclaimer(launcher));
            final AlertDialog eulaDialog = new AlertDialog.Builder(new ContextThemeWrapper(launcher, android.R.style.Theme_DeviceDefault_Light_Dialog)).setView(content).setTitle(R.string.game_title).create();
            content.findViewById(R.id.btn_cancel).setOnClickListener(v -> eulaDialog.dismiss());
            content.findViewById(R.id.btn_agree).setOnClickListener(v -> {
                eulaDialog.dismiss();
                // The stored flag is the checkbox state, not a fixed true. Agreeing with the box
                // unchecked still opens the link now, but the dialog returns next time.
                pref.edit().putBoolean("eula_accepted", checkBox.isChecked()).apply();
                FullNewsActivity.open(launcher, url);
            });
            eulaDialog.show();
        }
    }

    private static void open(Activity launcher, String url) {
        // Builds a Custom Tab with the URL bar hidden on scroll, no page title and a fixed toolbar
        // color.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().enableUrlBarHiding().setShowTitle(false).setToolbarColor(0xFF303F9F).build();
        if (CustomTabActivityHelper.canChromeTabOpen(launcher, customTabsIntent, url)) {
            String packageName = org.chromium.customtabsclient.shared.CustomTabsHelper.getPackageNameToUse(launcher);
            Uri uri = Uri.parse(url);
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(launcher, uri);
        } else {
            // Without a usable Custom Tab, the page opens in this activity through the private
            // two-argument overload with its fixed title.
            FullNewsActivity.openGameZop(launcher, url);
        }
    }

    public static void openLinkOnly(Activity ac, String title, String url) {
        try {
            // A plain ACTION_VIEW intent is tried first, so any app that handles the URI may open
            // it. If none does, openLink takes over. Any other exception, such as trim on a null
            // url, falls to the Custom Tab or in-activity path below.
            final Uri uri = Uri.parse(url.trim());
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                ac.startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                openLink(ac, title, url);
            }
        } catch (Exception ignore) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            if (CustomTabActivityHelper.canChromeTabOpen(ac, customTabsIntent, url)) {
                String packageName = org.chromium.customtabsclient.shared.CustomTabsHelper.getPackageNameToUse(ac);
                Uri uri = Uri.parse(url);
                customTabsIntent.intent.setPackage(packageName);
                customTabsIntent.launchUrl(ac, uri);
            } else {
                Intent i = new Intent(ac, FullNewsActivity.class);
                i.putExtra(FullNewsActivity.EXTRA_TITLE, title);
                i.putExtra(FullNewsActivity.EXTRA_URL, url);
                ac.startActivity(i);
            }
        }
    }

    /**
     * Custom Tab first, else this activity. If either path throws, the stack trace is printed and
     * this activity is started with the same extras.
     */
    public static void openLink(Activity ac, String title, String url) {
        try {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            if (CustomTabActivityHelper.canChromeTabOpen(ac, customTabsIntent, url)) {
                String packageName = org.chromium.customtabsclient.shared.CustomTabsHelper.getPackageNameToUse(ac);
                Uri uri = Uri.parse(url);
                customTabsIntent.intent.setPackage(packageName);
                customTabsIntent.launchUrl(ac, uri);
            } else {
                Intent i = new Intent(ac, FullNewsActivity.class);
                i.putExtra(FullNewsActivity.EXTRA_TITLE, title);
                i.putExtra(FullNewsActivity.EXTRA_URL, url);
                ac.startActivity(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Intent i = new Intent(ac, FullNewsActivity.class);
            i.putExtra(FullNewsActivity.EXTRA_TITLE, title);
            i.putExtra(FullNewsActivity.EXTRA_URL, url);
            ac.startActivity(i);
        }
    }

    /**
     * Shares the text through a chooser; for title T and url u the text is "T Read more..."
     * followed by a newline and u. Any failure is ignored.
     */
    public static void shareNews(Activity ac, String title, String url) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, title + " Read more...\n" + url);
            sendIntent.setType("text/plain");
            ac.startActivity(Intent.createChooser(sendIntent, "Share via"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Same choice as openLink, but with no exception handling and an empty title, which lets the
     * page title fill the action bar.
     */
    public static void openTaboola(Activity ac, String url) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        if (CustomTabActivityHelper.canChromeTabOpen(ac, customTabsIntent, url)) {
            String packageName = org.chromium.customtabsclient.shared.CustomTabsHelper.getPackageNameToUse(ac);
            Uri uri = Uri.parse(url);
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(ac, uri);
        } else {
            Intent i = new Intent(ac, FullNewsActivity.class);
            i.putExtra(FullNewsActivity.EXTRA_TITLE, "");
            i.putExtra(FullNewsActivity.EXTRA_URL, url);
            ac.startActivity(i);
        }
    }

    /**
     * Private overload with a fixed title. It differs from the public method of the same name only
     * in its parameter order and in skipping the dialog.
     */
    private static void openGameZop(Activity ac, String url) {
        Intent i = new Intent(ac, FullNewsActivity.class);
        i.putExtra(FullNewsActivity.EXTRA_TITLE, "GameZop");
        i.putExtra(FullNewsActivity.EXTRA_URL, url);
        ac.startActivity(i);
    }

    /**
     * Loads the agreement page from the app's assets.
     */
    private static void openDisclaimer(Activity ac) {
        Intent i = new Intent(ac, FullNewsActivity.class);
        i.putExtra(FullNewsActivity.EXTRA_TITLE, ac.getString(R.string.read_title));
        i.putExtra(FullNewsActivity.EXTRA_URL, "file:///android_asset/eula.html");
        ac.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_news);
        mProgress = findViewById(R.id.progress_news);

        String appTitle = getIntent().getStringExtra(EXTRA_TITLE);
        String appUrl = getIntent().getStringExtra(EXTRA_URL);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(appTitle);
            // URLs containing either of two fixed words hide the action bar, so those pages fill
            // the screen.
            if (appUrl != null && (appUrl.contains("gamezop") || appUrl.contains("qureka"))) {
                getSupportActionBar().hide();
            }
        }

        // initView has to run first because it assigns mView, which loadUrl uses.
        initView(appTitle);
        mView.loadUrl(appUrl);
    }


    private void initView(final String appTitle) {
        mView = findViewById(R.id.newswebview);
        mView.setHapticFeedbackEnabled(true);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to another app.
        mView.setWebViewClient(new WebViewClient());
        mView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // WebView reports progress from 0 to 100, and the value drives the bar directly.
                mProgress.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Only an empty title from the intent is replaced by the page title, which is the
                // case that the empty-title helper relies on.
                if (appTitle.isEmpty() && getSupportActionBar() != null && title != null) {
                    getSupportActionBar().setTitle(title);
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button closes the screen rather than navigating to a parent activity.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        if (mView != null) {
            // The WebView is paused and resumed together with the activity.
            mView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mView != null) {
            mView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        if (mView != null) {
            // The WebView is destroyed before super.onDestroy so it is released together with the
            // activity.
            mView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and leaves the screen only when there is no
        // history left.
        if (mView.canGoBack()) {
            mView.goBack();
        } else {
            super.onBackPressed();
        }
    }

}
