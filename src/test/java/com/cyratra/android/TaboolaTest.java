/*
 * Runs the classic unit end to end against the local server, starting each test as a fresh
 * simulated process. Each test runs init with a publisher, builds a unit on a page, fetches, then
 * inspects the HTML loaded into the unit's TBLWebView and simulates link taps through its
 * WebViewClient. A recording listener counts successes, updates and failures and keeps the last
 * click. Two Robolectric shadows fake an AdServices extension and record attribution sources, so
 * tests can check which clicks register one. Waiting uses SdkTestSupport.await, which idles the
 * main looper until a condition holds.
 */
package com.cyratra.android;

import static com.cyratra.android.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.adservices.measurement.MeasurementManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.OutcomeReceiver;
import android.os.ext.SdkExtensions;
import android.view.InputEvent;
import android.view.View;

import com.cyratra.android.listeners.TBLClassicListener;
import com.cyratra.cdn.CdnServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class TaboolaTest {

    private static final String PUBLISHER = "launcher-news";
    private static final String PLACEMENT = "Below Main Column";

    private CdnServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
        // newProcess clears the SDK singleton and recreates its init provider, so each test starts
        // as though the process were new.
        SdkTestSupport.newProcess();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // registeredSources is static and outlives a test, so it is emptied before each one.
        RecordingMeasurementManager.registeredSources.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Answers organic clicks itself and leaves the others to the SDK, as the app does. */
    private static class RecordingListener extends TBLClassicListener {
        int received;
        int updated;
        String failure;
        String clickPlacement;
        String clickItemId;
        String clickUrl;
        Boolean clickOrganic;

        @Override
        public boolean onItemClick(String placementName, String itemId, String clickUrl, boolean organic, String customData) {
            clickPlacement = placementName;
            clickItemId = itemId;
            this.clickUrl = clickUrl;
            clickOrganic = organic;
            // The return value hands the click back: false for organic items means the app handles
            // it, and true for sponsored items leaves it to the SDK, which then opens the link, as
            // the attribution test asserts.
            return !organic;
        }

        @Override
        public void onAdReceiveSuccess() {
            received++;
        }

        @Override
        public void onUpdateContentCompleted() {
            updated++;
        }

        @Override
        public void onAdReceiveFail(String error) {
            failure = error;
        }
    }

    private TBLClassicUnit buildUnit(String placement, TBLClassicListener listener) {
        TBLClassicPage page = Taboola.getClassicPage("https://example.com/news", "category");
        page.setTargetType("mix");
        // Every unit uses the same page URL and widget settings; only the placement and the
        // listener vary.
        return page.build(activity, placement, "thumbnails-a", 2, listener);
    }

    private static TBLWebView webViewOf(TBLClassicUnit unit) {
        // Finds the web view the SDK attached as a child of the unit, or returns null if none is
        // attached.
        for (int i = 0; i < unit.getChildCount(); i++) {
            View child = unit.getChildAt(i);
            if (child instanceof TBLWebView) return (TBLWebView) child;
        }
        return null;
    }

    /** The item links of the unit's page, of the given origin. */
    private static List<String> links(TBLWebView webView, String origin) {
        List<String> links = new ArrayList<>();
        // Reads links from the last HTML passed to loadDataWithBaseURL, matched by the item class
        // that names the origin. &amp; is unescaped so each link equals the URL a tap would pass.
        Matcher m = Pattern.compile("<a class=\"item " + origin + "\" href=\"([^\"]+)\"")
                .matcher(shadowOf(webView).getLastLoadDataWithBaseURL().data);
        while (m.find()) links.add(m.group(1).replace("&amp;", "&"));
        return links;
    }

    private static boolean click(TBLWebView webView, String url) {
        // Calls the web view client as a tapped link would and returns its answer for that URL.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void unitShowsItsPlacementsRecommendationsAndHandsOrganicClicksToTheApp() throws Exception {
        Taboola.init(new TBLPublisherInfo(PUBLISHER));
        RecordingListener listener = new RecordingListener();
        TBLClassicUnit unit = buildUnit(PLACEMENT, listener);

        unit.fetchContent();
        await(() -> listener.received == 1);
        TBLWebView webView = webViewOf(unit);
        List<String> organic = links(webView, "organic");
        List<String> firstItems = new ArrayList<>(organic);
        firstItems.addAll(links(webView, "sponsored"));
        assertFalse(organic.isEmpty());
        assertFalse(links(webView, "sponsored").isEmpty());

        // An organic click is intercepted. The listener receives the URL and placement, and
        // because it returned false, no activity is started.
        assertTrue(click(webView, organic.get(0)));
        assertEquals(organic.get(0), listener.clickUrl);
        assertEquals(PLACEMENT, listener.clickPlacement);
        assertTrue(listener.clickOrganic);
        assertNull("the app handles an organic click", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The server records the click event asynchronously, so the test waits for it. Its item is
        // the id the listener received.
        await(() -> !server.getEvents().isEmpty());
        JSONObject event = server.getEvents().get(0);
        assertEquals("click", event.getString("type"));
        assertEquals(listener.clickItemId, event.getString("item"));

        // updateContent must bring only new items; any URL repeated from firstItems fails the
        // test.
        unit.updateContent();
        await(() -> listener.updated == 1);
        List<String> secondItems = links(webView, "organic");
        secondItems.addAll(links(webView, "sponsored"));
        assertFalse(secondItems.isEmpty());
        for (String url : secondItems) assertFalse("an item shown again: " + url, firstItems.contains(url));

        // Destroying the unit destroys its web view and removes every child.
        unit.onDestroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertEquals(0, unit.getChildCount());
    }

    @Test
    public void failedFetchReachesOnAdReceiveFail() {
        Taboola.init(new TBLPublisherInfo(PUBLISHER));
        RecordingListener listener = new RecordingListener();
        TBLClassicUnit unit = buildUnit(PLACEMENT, listener);
        // Stopping the server before the fetch makes the request fail. The failure must reach
        // onAdReceiveFail with no success counted.
        server.stop();

        unit.fetchContent();
        await(() -> listener.failure != null);
        assertEquals(0, listener.received);
    }

    @Test
    public void unitsTakePreloadedWebViewsAndThePreloaderReplacesEach() throws Exception {
        // Two preloaded web views are configured but three units are built. The third unit still
        // gets a distinct view loaded from the preload template, which shows that the preloader
        // replaced a view that was taken.
        server.setConfigValue(PUBLISHER, "numberOfPreloadedWebViews", 2);
        Taboola.init(new TBLPublisherInfo(PUBLISHER));
        // Waits for the configuration fetched by init so the preload count is known before any
        // unit is built.
        SdkTestSupport.awaitConfiguration(SdkTestSupport.taboolaConfigManager());

        Set<TBLWebView> taken = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            TBLClassicUnit unit = buildUnit("Feed " + i, new RecordingListener());
            unit.fetchContent();
            TBLWebView webView = webViewOf(unit);
            assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://cdn.cyratra.com/shared/preload_template.html?publisher=" + PUBLISHER));
            // The placement reaches the preloaded page through evaluated JavaScript, not through a
            // fresh load.
            assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"placement\":\"Feed " + i + "\""));
            assertTrue("each unit has a view of its own", taken.add(webView));
        }
    }

    /**
     * With the extension at version 4 and the measurement manager recording, a sponsored click
     * registers one source. Its URL carries type register-source and the clicked item id, and the
     * SDK then opens the link itself.
     */
    @Test
    @Config(shadows = {AdServicesExtension4.class, RecordingMeasurementManager.class})
    public void clickOnItemWithRegisterSourceUrlRegistersItsAttributionSource() {
        Taboola.init(new TBLPublisherInfo(PUBLISHER));
        RecordingListener listener = new RecordingListener();
        TBLClassicUnit unit = buildUnit(PLACEMENT, listener);
        unit.fetchContent();
        await(() -> listener.received == 1);
        TBLWebView webView = webViewOf(unit);
        String sponsored = links(webView, "sponsored").get(0);

        assertTrue(click(webView, sponsored));
        assertFalse(listener.clickOrganic);
        assertEquals(1, RecordingMeasurementManager.registeredSources.size());
        Uri source = RecordingMeasurementManager.registeredSources.get(0);
        assertEquals("register-source", source.getQueryParameter("type"));
        assertEquals(listener.clickItemId, source.getQueryParameter("item"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the SDK opens a click the app leaves to it", opened);
        assertEquals(sponsored, opened.getDataString());
    }

    /**
     * Only the measurement manager is shadowed here, so the extension version stays 0 and
     * attribution is unsupported. The sponsored click still reaches the listener but registers
     * nothing.
     */
    @Test
    @Config(shadows = RecordingMeasurementManager.class)
    public void withoutAttributionSupportNoSourceIsRegistered() {
        Taboola.init(new TBLPublisherInfo(PUBLISHER));
        RecordingListener listener = new RecordingListener();
        TBLClassicUnit unit = buildUnit(PLACEMENT, listener);
        unit.fetchContent();
        await(() -> listener.received == 1);
        TBLWebView webView = webViewOf(unit);

        assertTrue(click(webView, links(webView, "sponsored").get(0)));
        assertNotNull(listener.clickItemId);
        assertTrue(RecordingMeasurementManager.registeredSources.isEmpty());
    }

    /** A device whose AdServices extension is version 4. */
    @Implements(SdkExtensions.class)
    public static class AdServicesExtension4 {
        /**
         * Reports version 4 for any extension asked about.
         */
        @Implementation
        protected static int getExtensionVersion(int extension) {
            return 4;
        }
    }

    /** The platform's attribution service, recording the sources registered with it. */
    @Implements(MeasurementManager.class)
    public static class RecordingMeasurementManager {
        /**
         * Static because Robolectric creates the shadow instances; tests read the list through the
         * class.
         */
        static final List<Uri> registeredSources = new ArrayList<>();

        /**
         * Empty, so the status callback is never called.
         */
        @Implementation
        protected void getMeasurementApiStatus(Executor executor, OutcomeReceiver<Integer, Exception> callback) {
        }

        @Implementation
        protected void registerSource(Uri attributionSource, InputEvent inputEvent, Executor executor,
                                      OutcomeReceiver<Object, Exception> callback) {
            // Keeps only the source URI; the callback is never answered.
            registeredSources.add(attributionSource);
        }
    }
}
