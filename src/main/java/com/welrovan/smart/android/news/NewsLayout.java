/*
 * Hosts a news screen made of a trending-tags strip, a scrollable column and a TBLClassicUnit feed
 * in frameRootLayout, plus a game button and banner that hide once the user scrolls. create must
 * run first, since it binds the views that every other method uses. Each onShow has inflateTaboola
 * compare the current WebView version with the one initTaboola recorded, build or drop the unit to
 * match, and then fetch or refresh content. mHandler is shared by onShowDelayed and onHide, so
 * scheduling either one cancels the other's pending task.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;

import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.news.api.MobiTechInterface;
import com.welrovan.smart.android.news.utils.DateUtlsKt;
import com.welrovan.smart.android.weather.common.WeatherApi;
import com.cyratra.android.TBLClassicPage;
import com.cyratra.android.TBLClassicUnit;
import com.cyratra.android.TBLPublisherInfo;
import com.cyratra.android.Taboola;
import com.cyratra.android.listeners.TBLClassicListener;

import java.util.HashMap;

import me.crosswall.lib.coverflow.core.Utils;

public class NewsLayout extends BaseNewsLayout {

    private ViewGroup frameRootLayout;

    private NestedScrollView mScrollView;

    private FloatingActionButton btnFab;
    private FloatingActionImage imgBanner;

    private TrendingLayout mLayout;

    private TBLClassicUnit mTaboolaWidget;

    /**
     * Written on an IO thread by initTaboola and read by hasWebview; while that read has not
     * finished it is null, and the version comparison yields false.
     */
    private static String webViewVersionName;

    /**
     * Set true only when the unit reports a height above 100 px, and reset on network loss,
     * failure, teardown and each new unit; it gates both updateContent in onShow and isTaboola.
     */
    private boolean feedLoaded = false;

    private boolean showAd;

    /**
     * Main-thread handler holding at most one delayed show or teardown, because each scheduling
     * call clears everything first.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Must run before any NewsLayout builds a unit: it initialises the library and records, in the
     * background, the WebView version that hasWebview later compares against.
     */
    public static void initTaboola(final Context context) {
        TBLPublisherInfo info = new TBLPublisherInfo("cmmlauncher-app-android-sdkstandard");
        Taboola.init(info);
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            webViewVersionName = DateUtlsKt.initCurrentWebViewVersion(context);
        });
    }

    public NewsLayout(Context context) {
        this(context, null);
    }

    public NewsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_news_tlb, this);
    }

    public interface WebviewCheckCallback {
        void onAvailable(boolean available);
    }

    /**
     * Reads the WebView version on a new thread and reports on the main thread whether it equals
     * the version recorded at init; a changed version reports false.
     */
    private void hasWebview(final Activity context, final WebviewCheckCallback callback) {
        new Thread(() -> {
            String name = DateUtlsKt.initCurrentWebViewVersion(context);
            Log.e("AA", "current=>" + name + " " + webViewVersionName);
            final boolean available = name.equals(webViewVersionName);

            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                callback.onAvailable(available);
            });

        }).start();
    }

    /**
     * Brings the unit in line with the WebView check and then runs runnable. Below API 21 this all
     * happens synchronously; otherwise runnable runs later from the check's callback, and an
     * existing unit is kept rather than rebuilt when the check passes.
     */
    private void inflateTaboola(final Activity ac, final Runnable runnable) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                frameRootLayout.removeAllViews();
                frameRootLayout.setVisibility(GONE);
                mTaboolaWidget = null;
                runnable.run();
                return;
            }

            hasWebview(ac, (available) -> {
                Log.e("AA", "available=>" + available + " " + (mTaboolaWidget != null));
                if (available) {
                    if (mTaboolaWidget == null) {
                        frameRootLayout.removeAllViews();
                        setupTaboola(ac);
                    }
                } else {
                    // The unit is destroyed and forgotten, so a later call that finds the WebView
                    // available again builds a new one.
                    if (mTaboolaWidget != null) {
                        frameRootLayout.removeAllViews();
                        mTaboolaWidget.onDestroy();
                        mTaboolaWidget = null;
                    }
                    if (ac instanceof BaseWebLauncher) {
                        ((BaseWebLauncher) ac).shouldRestartUpdated();
                    }
                }
                runnable.run();
            });
        } catch (Exception e) {
            e.printStackTrace();
            feedLoaded = false;
            frameRootLayout.removeAllViews();
            if (mTaboolaWidget != null) {
                mTaboolaWidget.onDestroy();
            }
            frameRootLayout.setVisibility(View.GONE);
            runnable.run();
        }

    }

    @Override
    public void create(final Activity ac, final IOnNewsLayoutListener listener) {

        frameRootLayout = findViewById(R.id.frame_in_taboola);
        mScrollView = findViewById(R.id.scroll_news);
        btnFab = findViewById(R.id.fab_to_game);
        imgBanner = findViewById(R.id.fab_gamezop_banner);
        btnFab.setImageResource(R.drawable.ic_mt_game);

        mLayout = findViewById(R.id.trending);
        mLayout.create(ac, Color.parseColor("#666666"), showAd);

        findViewById(R.id.fab_to_game).setOnClickListener(view -> listener.onSwithToGameClicked());

        findViewById(R.id.mt_searchbar).setOnClickListener(view -> listener.onSearchClicked());

        // A 75 dp threshold in pixels. At density 2.0 it is 150, so scrollY 151 hides the button
        // and banner, and scrolling back to 150 or less shows them.
        int h = Utils.dpToPx(ac.getResources(), 75);

        mScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (scrollY > h) {
                btnFab.hide(true);
                imgBanner.hide(true);
            } else {
                btnFab.show(true);
                imgBanner.show(true);
            }
        });
        showAd = !listener.isProInstalled();
    }

    /**
     * Builds a new unit into frameRootLayout and returns early if create has not run. The unit is
     * added and then left INVISIBLE, so the next onShow takes the fetch branch instead of
     * updateContent.
     */
    private void setupTaboola(final Activity ac) {
        if (frameRootLayout == null) {
            return;
        }

        feedLoaded = false;
        TBLClassicListener listener = new TBLClassicListener() {
            @Override
            public boolean onItemClick(String placementName, String itemId, String clickUrl, boolean organic, String customData) {
                // Non-organic items return true with no handling here; organic items open in
                // FullNewsActivity, only while the activity is alive, and return false.
                if (!organic) {
                    return true;
                }
                if (ac != null && !ac.isDestroyed() && !ac.isFinishing()) {
                    FullNewsActivity.openTaboola(ac, clickUrl);
                }
                return false;
            }

            @Override
            public void onUpdateContentCompleted() {
                super.onUpdateContentCompleted();
                // Stamping the time lets shouldReload skip refetching for a minute after a
                // success.
                lastOpenTime = System.currentTimeMillis();
                Log.e("TABOOLA", "onUpdateContentCompleted");
            }

            @Override
            public void onAdReceiveSuccess() {
                super.onAdReceiveSuccess();
                lastOpenTime = System.currentTimeMillis();
                Log.e("TABOOLA", "onAdReceiveSuccess");
            }

            @Override
            public void onAdReceiveFail(String errorReason) {
                super.onAdReceiveFail(errorReason);
                lastOpenTime = 0;
                Log.e("TABOOLA", "onAdReceiveFail:" + errorReason);
            }

            @Override
            public void onEvent(int eventType, String data) {
                super.onEvent(eventType, data);
                Log.e("TABOOLA", "onEvent: " + eventType + " ,data:" + data);
            }

            @Override
            public void onTaboolaWidgetOnTop() {
                super.onTaboolaWidgetOnTop();
                Log.e("TABOOLA", "onTaboolaWidgetOnTop");
            }

            @Override
            public void onResize(int taboolaWidgetHeight) {
                super.onResize(taboolaWidgetHeight);
                // The feed counts as loaded only once the unit is taller than 100 px; a later
                // resize to 80 marks it unloaded again.
                feedLoaded = taboolaWidgetHeight > 100;
            }
        };
        TBLClassicPage page = Taboola.getClassicPage("https://play.google.com/store/apps/details?id=com.welrovan.smart.android", "category");
        page.setTargetType("mix");
        mTaboolaWidget = page.build(ac, "App Below Main Column Thumbnails", "thumbnails-a", 2, listener);

        // progress bar shown while the feed loads
        mTaboolaWidget.setProgressBarEnabled(true);
        mTaboolaWidget.setProgressBarDuration(1);
        mTaboolaWidget.setProgressBarColor(0xffde454e);

        frameRootLayout.setVisibility(View.VISIBLE);
        frameRootLayout.addView(mTaboolaWidget);

        // extra Taboola unit properties
        HashMap<String, String> extraProperties = new HashMap<>();
        extraProperties.put("useOnlineTemplate", "true");

        mTaboolaWidget.setUnitExtraProperties(extraProperties);
        frameRootLayout.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onShowDelayed(Runnable runnable) {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new DelayedRunnable(runnable), 5000);
    }

    private class DelayedRunnable implements Runnable {
        private final Runnable callback;

        DelayedRunnable(Runnable runnable) {
            this.callback = runnable;
        }

        @Override
        public void run() {
            onShow(showAd, callback);
        }
    }

    private long lastOpenTime = 0;

    /**
     * True after a minute without success or whenever feedLoaded is false. With lastOpenTime 0 the
     * difference is the whole clock value, so a unit that never loaded always reloads, while one
     * loaded 30 s ago with feedLoaded true does not.
     */
    private boolean shouldReload() {
        return System.currentTimeMillis() - lastOpenTime >= 60000L || !feedLoaded;
    }

    @Override
    public boolean onShow(boolean ad, final Runnable runnable) {
        showAd = ad;
        mHandler.removeCallbacksAndMessages(null);
        if (!(getContext() instanceof Activity)) {
            return false;
        }

        final Activity ac = (Activity) getContext();

        if (mLayout != null) {
            mLayout.update(ad, Color.parseColor("#666666"));
        }

        inflateTaboola(ac, () -> {

            if (mTaboolaWidget != null) {
                if (WeatherApi.INSTANCE.isNetworkAvailable(ac)) {
                    if (frameRootLayout.getVisibility() == VISIBLE && feedLoaded) {
                        mTaboolaWidget.updateContent();
                        runnable.run();

                    } else {
                        frameRootLayout.setVisibility(VISIBLE);
                        if (shouldReload()) {
                            mTaboolaWidget.fetchContent();
                        }
                        runnable.run();
                    }
                    if (mScrollView != null) {
                        mScrollView.smoothScrollTo(0, 0);
                    }
                } else {
                    // With no network the unit is destroyed and nulled, so the next show builds a
                    // fresh one.
                    feedLoaded = false;
                    frameRootLayout.removeAllViews();
                    frameRootLayout.setVisibility(View.GONE);
                    if (mTaboolaWidget != null) {
                        mTaboolaWidget.onDestroy();
                        mTaboolaWidget = null;
                    }
                    runnable.run();
                }
            }
        });

        return frameRootLayout.getVisibility() != View.GONE;
    }

    @Override
    public void destroy() {
        feedLoaded = false;
        mHandler.removeCallbacksAndMessages(null);
        if (mTaboolaWidget != null) {
            mTaboolaWidget.onDestroy();
            mTaboolaWidget = null;
        }
    }

    @Override
    public void onHide() {
        if (!(getContext() instanceof Activity)) {
            return;
        }
        final Activity ac = (Activity) getContext();
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new DelayedRemovedRunnable(ac), 10000);
    }

    private class DelayedRemovedRunnable implements Runnable {

        private final Activity ac;

        DelayedRemovedRunnable(Activity ac) {
            this.ac = ac;
        }

        @Override
        public void run() {

            if (!ac.isDestroyed() && !ac.isFinishing()) {
                try {
                    AppExecutors.INSTANCE.executeOnMainThread(() -> {
                        frameRootLayout.removeAllViews();
                        NewsLayout.this.destroy();
                        frameRootLayout.setVisibility(View.GONE);
                        mTaboolaWidget = null;
                    });
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void setGameFabLayoutParam(FrameLayout.LayoutParams lp) {
        findViewById(R.id.fab_to_game).setLayoutParams(lp);
    }

    @Override
    public void hideGameFabBanner() {
        findViewById(R.id.fab_gamezop_banner).setVisibility(GONE);
    }

    @Override
    public boolean isTaboola() {
        // True only while the network is up and the unit has reported a height above 100 px.
        return MobiTechInterface.isNetworkAvailable(getContext()) && feedLoaded;
    }
}
