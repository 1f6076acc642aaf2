/*
 * Exercises the news panel left of the desktop under Robolectric, with a local news server and a
 * local content server started for each test and stopped after it. Tests reach the panel as a user
 * does: they load the remote settings, start the launcher and scroll left. They then drive the
 * main looper and the background thread through await until the network answers have arrived. List
 * rows are read back as kind names through the adapter's view types. Server answers are fetched
 * directly over HTTP so the panel can be compared with them. The SIM country decides between the
 * story list and the web feed.
 */
package com.welrovan.smart.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyratra.android.TBLClassicUnit;
import com.cyratra.android.TBLWebView;
import com.cyratra.android.global_components.network.TBLNetworkManager;
import com.cyratra.cdn.CdnServer;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherRobolectric;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.core.utils.BannerHelper;
import com.welrovan.smart.android.core.widget.FlowLayout;
import com.welrovan.smart.android.news.adapter.RVNewsAdapter;
import com.welrovan.smart.android.news.api.MobiTechInterface;
import com.welrovan.smart.android.news.model.NewsFeedConfig;
import com.welrovan.smart.android.news.utils.DateUtlsKt;
import static com.welrovan.smart.android.news.trends.TrendsApiFactoryKt.getCountryCode;
import com.welrovan.smart.android.ui.BrowserActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import newsserver.NewsServer;

/** The news panel left of the desktop, as the user reaches it, with the news and content servers on loopback. */
@RunWith(RobolectricTestRunner.class)
public class NewsPanelTest {
    private NewsServer news;
    private CdnServer content;

    @Before
    public void setUp() throws Exception {
        LauncherRobolectric.reset();
        // Both servers are started before anything reads their addresses: the news API base URL
        // points at the news server, and the content SDK takes its server URL from a system
        // property.
        news = NewsServer.start();
        MobiTechInterface.setBaseUrl(news.getBaseUrl());
        content = CdnServer.start();
        System.setProperty(TBLNetworkManager.SERVER_URL_PROPERTY, content.getBaseUrl());
        // the ad row is loaded at most once a minute of uptime
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
    }

    @After
    public void tearDown() {
        news.stop();
        content.stop();
    }

    private static Context context() {
        return LauncherRobolectric.context();
    }

    /**
     * Sets the country the SIM reports, which decides the country used for the settings and feeds
     * in the tests.
     */
    private static void simCountry(String iso) {
        shadowOf(context().getSystemService(TelephonyManager.class)).setSimCountryIso(iso);
    }

    /**
     * Starts the launcher on a device where it has loaded the app's settings before, lets its news
     * page get ready, and flings right on the first page.
     */
    private static Launcher openNews() {
        Launcher launcher = startWithSettings();
        launcher.getWorkspace().scrollLeft();
        return launcher;
    }

    /**
     * The app configuration for the current country is loaded first and must not be null; when the
     * panel is a story list, the method waits for its first load to finish so later checks don't
     * see the loading state.
     */
    private static Launcher startWithSettings() {
        assertNotNull(BannerHelper.INSTANCE.loadAppConfig(context(), getCountryCode(context())));
        Launcher launcher = LauncherRobolectric.startLauncher();
        if (launcher.getNewsLayout() instanceof NewsListLayout) {
            await(() -> !((NewsListLayout) launcher.getNewsLayout()).viewModel.getUiState().getValue().getLoading());
        }
        return launcher;
    }

    /** Runs the main looper while network answers come in, until the condition holds. */
    private static void await(BooleanSupplier condition) {
        // Gives up after 15 seconds of wall-clock time; each round drains the launcher's
        // background thread, advances the main looper by 50 ms and sleeps 5 ms so the server
        // threads can answer.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            LauncherRobolectric.drainBackgroundThread();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Reads the news server's JSON for a path directly, so expected titles and URLs come from the
     * server rather than from the panel.
     */
    private JSONObject get(String path) throws Exception {
        try (InputStream in = new URL(news.getBaseUrl() + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * The trends endpoint answers with a JSON array of terms, which is returned in server order.
     */
    private List<String> serverTrends(String country) throws Exception {
        try (InputStream in = new URL(news.getBaseUrl() + "trends?country=" + country).openStream()) {
            JSONArray list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<String> terms = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) terms.add(list.getString(i));
            return terms;
        }
    }

    private static RecyclerView list(Launcher launcher) {
        return launcher.getNewsLayout().findViewById(R.id.rv_news);
    }

    /** The rows the list holds, as the titles of its stories and SDK items and the names of the other rows. */
    private static List<String> rows(Launcher launcher) {
        // Measuring and laying out the list at 480 by 800 makes it bind its rows; the loop still
        // covers every adapter item, laid out or not.
        RecyclerView rv = list(launcher);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Only the low four bits of the view type name the row kind; any type not listed here
            // is reported as loading.
            int type = rv.getAdapter().getItemViewType(i) & 15;
            rows.add(type == RVNewsAdapter.TYPE_NEWS || type == RVNewsAdapter.TYPE_NEWS_TOP ? "news"
                    : type == RVNewsAdapter.TYPE_NEWS_TBL || type == RVNewsAdapter.TYPE_NEWS_TBL_FIRST ? "sdk"
                    : type == RVNewsAdapter.TYPE_NATIVE_AD ? "ad" : type == RVNewsAdapter.TYPE_EMPTY ? "error"
                    : type == RVNewsAdapter.TYPE_TRENDS ? "trends" : "loading");
        }
        return rows;
    }

    private static long count(List<String> rows, String kind) {
        return rows.stream().filter(kind::equals).count();
    }

    /**
     * Scrolls to the position and lays the list out again so that a holder exists for it, and
     * fails if the row still has none.
     */
    private static View holderView(Launcher launcher, int position) {
        RecyclerView rv = list(launcher);
        rv.scrollToPosition(position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("no holder at " + position, holder);
        return holder.itemView;
    }

    private static String title(View card) {
        return ((TextView) card.findViewById(R.id.textViewTitle)).getText().toString();
    }

    private static List<String> tags(FlowLayout flow) {
        List<String> tags = new ArrayList<>();
        // Each tag holds the full term while the shown text may be shortened, so comparisons use
        // the tags.
        for (int i = 0; i < flow.getChildCount(); i++) tags.add((String) flow.getChildAt(i).getTag());
        return tags;
    }

    @Test
    public void webFeedShowsTheSdkUnitTrendsAndSearchAndOpensOrganicClicks() throws Exception {
        // the remote settings give no news feed for this country: the panel shows the web feed
        simCountry("br");
        Launcher launcher = openNews();
        assertTrue(launcher.getNewsLayout() instanceof NewsLayout);
        // The web feed lives in this frame, which must hold exactly one SDK unit whose web view
        // has been given page data.
        ViewGroup frame = launcher.getNewsLayout().findViewById(R.id.frame_in_taboola);
        await(() -> frame.getVisibility() == View.VISIBLE && frame.getChildCount() == 1 && webView(frame) != null
                && shadowOf(webView(frame)).getLastLoadDataWithBaseURL() != null);
        TBLWebView page = webView(frame);
        // The page data contains the content server's link for the first item, which shows the
        // unit was filled from the local server.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(content.getBaseUrl() + "/item?id=en-o-0"));

        TrendingLayout trending = launcher.getNewsLayout().findViewById(R.id.trending);
        await(() -> trending.getVisibility() == View.VISIBLE);
        // Trend terms are compared as sets, so order and duplicates don't matter.
        assertEquals(new HashSet<>(serverTrends("BR")), new HashSet<>(tags(trending.findViewById(R.id.flow_tag_layout))));
        assertNotNull(launcher.getNewsLayout().findViewById(R.id.mt_searchbar));

        // Finds the first organic item link in the page data; &amp; in the href is turned back
        // into & to get the URL a click would load.
        Matcher organic = Pattern.compile("<a class=\"item organic\" href=\"([^\"]+)\"").matcher(shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertTrue(organic.find());
        String url = organic.group(1).replace("&amp;", "&");
        // Passing the URL to the web view client as if the page navigated must make the launcher
        // start the reader with that exact URL.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(FullNewsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(url, opened.getStringExtra("news_url"));
    }

    /**
     * Returns the web view child of the SDK unit, or null while the frame is empty or the unit has
     * no web view, so await can poll until it appears.
     */
    private static TBLWebView webView(ViewGroup frame) {
        if (frame.getChildCount() == 0) return null;
        TBLClassicUnit unit = (TBLClassicUnit) frame.getChildAt(0);
        for (int i = 0; i < unit.getChildCount(); i++) {
            if (unit.getChildAt(i) instanceof TBLWebView) return (TBLWebView) unit.getChildAt(i);
        }
        return null;
    }

    @Test
    public void newsListLoadsMixesPagesRefreshesShowsAnAdAndOpensACard() throws Exception {
        Launcher launcher = openNews();
        assertTrue(launcher.getNewsLayout() instanceof NewsListLayout);
        // Waits for at least one page of ten stories and for exactly one ad row.
        await(() -> count(rows(launcher), "news") >= 10 && count(rows(launcher), "ad") == 1);
        List<String> rows = rows(launcher);
        // the stories in the stored language (English for the US), three SDK items for each ten stories, one ad at the third row
        assertEquals(3 * (count(rows, "news") / 10), count(rows, "sdk"));
        assertEquals("ad", rows.get(2));
        JSONObject firstPage = get("news?lang=en&country=US&page=0&size=10");
        String firstHeading = firstPage.getJSONArray("news").getJSONObject(0).getString("heading");
        // Row 0 is the trends row, so the first story sits at row 1 and must carry the first
        // heading of page 0.
        assertEquals(firstHeading, title(holderView(launcher, 1)));

        // scrolling to the end loads the next page
        long shown = count(rows, "news");
        RecyclerView rv = list(launcher);
        holderView(launcher, rv.getAdapter().getItemCount() - 1);
        await(() -> count(rows(launcher), "news") >= shown + 10);
        // With 20 stories the check expects 6 SDK rows; integer division ignores a partial ten.
        assertEquals(3 * (count(rows(launcher), "news") / 10), count(rows(launcher), "sdk"));

        // a swipe loads the list anew (from the stories stored a moment ago)
        long stored = count(rows(launcher), "news");
        SwipeRefreshLayout refresh = launcher.getNewsLayout().findViewById(R.id.swipe_refresh);
        // SwipeRefreshLayout keeps its listener in a private field, so the test reads it by
        // reflection and calls it directly as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertTrue(refresh.isRefreshing());
        // The story count may only grow or stay the same, because the reload starts from the
        // stored stories.
        await(() -> !refresh.isRefreshing() && count(rows(launcher), "news") >= stored);
        // nothing laid out yet (no position): no story to animate
        assertNull(((RVNewsAdapter) rv.getAdapter()).getVisibleNewsPosition(RecyclerView.NO_POSITION, RecyclerView.NO_POSITION));

        // Tapping the first story's card opens the reader with that story's URL and heading as
        // given by the server.
        holderView(launcher, 1).findViewById(R.id.itemRoot).performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(FullNewsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(firstPage.getJSONArray("news").getJSONObject(0).getString("url"), opened.getStringExtra("news_url"));
        assertEquals(firstHeading, opened.getStringExtra("news_title"));
    }

    @Test
    public void aFailingServerShowsTheErrorRowAndReloadBringsTheNews() {
        // Settings are loaded while the server still answers; it fails only from the scroll on, so
        // the first list load meets the failure.
        Launcher launcher = startWithSettings();
        news.setFailing(true);
        launcher.getWorkspace().scrollLeft();
        await(() -> rows(launcher).contains("error"));
        assertEquals(0, count(rows(launcher), "news"));

        news.setFailing(false);
        // The error row sits at position 1 after the trends row, and its reload button retries
        // once the server answers again.
        holderView(launcher, 1).findViewById(R.id.btn_reload).performClick();
        await(() -> count(rows(launcher), "news") >= 10);
        assertFalse(rows(launcher).contains("error"));
    }

    @Test
    public void languageFilterReloadsInTheChosenLanguageAndModeRowRecolours() throws Exception {
        // For Germany the filter offers German and English in that order; choosing the first
        // reloads in German and stores de as the news language.
        simCountry("de");
        Launcher launcher = openNews();
        await(() -> count(rows(launcher), "news") >= 10);
        View first = holderView(launcher, 1);
        LanguagesLayout languages = first.findViewById(R.id.flow_languages);
        first.findViewById(R.id.ib_filter).performClick();
        assertEquals(View.VISIBLE, languages.getVisibility());
        assertEquals(List.of("de", "en"), tags(languages));

        languages.getChildAt(0).performClick();
        String german = get("news?lang=de&country=DE&page=0&size=10").getJSONArray("news").getJSONObject(0).getString("heading");
        // The first heading must match page 0 of the German feed, not just any ten stories.
        await(() -> count(rows(launcher), "news") >= 10 && german.equals(title(holderView(launcher, 1))));
        assertEquals("de", context().getSharedPreferences("pref_language", Context.MODE_PRIVATE).getString("news_language", null));

        // the dark mode: stored, and the cards made anew in its colours
        ViewGroup modes = holderView(launcher, 1).findViewById(R.id.lin_mode);
        // The mode buttons are found by tag; tag "2" is stored as colour mode 2, and after the
        // cards are rebound their titles are drawn in white.
        modes.findViewWithTag("2").performClick();
        assertEquals(2, context().getSharedPreferences("wallpaper", Context.MODE_PRIVATE).getInt("color_mode", -1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.WHITE, ((TextView) holderView(launcher, 1).findViewById(R.id.textViewTitle)).getCurrentTextColor());

        // a device in German still reads the content SDK's English timestamps
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // Under a German default locale the formatter must still turn the English timestamp
            // into something else; the device locale is restored even if the assertion fails.
            assertNotEquals("Mon, 01 Jan 2024 10:00:00 UTC", DateUtlsKt.toSmartTimeTbl("Mon, 01 Jan 2024 10:00:00 UTC", context()));
        } finally {
            Locale.setDefault(device);
        }
    }

    /**
     * Taps the story's more button and returns the popup it opened, which is the latest one
     * Robolectric recorded.
     */
    private static PopupMenu openMenu(Launcher launcher, int position) {
        holderView(launcher, position).findViewById(R.id.newsMore).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    @Test
    public void reportListsTheServersReasonsSendsTheChoiceAndDropsTheStory() throws Exception {
        Launcher launcher = openNews();
        await(() -> count(rows(launcher), "news") >= 10);
        String reported = title(holderView(launcher, 1));
        long before = count(rows(launcher), "news");
        PopupMenu menu = openMenu(launcher, 1);
        // The menu listener is called directly with the report item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_report));
        // The dialog shows only once the reasons have been loaded from the server.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RadioGroup reasons = dialog.findViewById(R.id.dialog_radio_group);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < reasons.getChildCount(); i++) names.add(((RadioButton) reasons.getChildAt(i)).getText().toString());
        assertEquals(List.of("Other", "Wrong category", "Spam", "Offensive", "Misleading"), names);

        ((RadioButton) reasons.getChildAt(2)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.dialog_input)).setText("ads only");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The report must reach the server, and the reported story must leave the list, so there
        // is one story fewer.
        await(() -> news.getReports().size() == 1 && count(rows(launcher), "news") == before - 1);
        JSONObject report = news.getReports().get(0);
        assertEquals("en-US-0", report.getString("newsId"));
        assertEquals(3, report.getInt("reasonId"));
        assertEquals("ads only", report.getString("description"));
        assertFalse(reported.equals(title(holderView(launcher, 1))));
    }

    @Test
    public void shareSendsTitleAndUrlToTheChooser() throws Exception {
        Launcher launcher = openNews();
        await(() -> count(rows(launcher), "news") >= 10);
        JSONObject story = get("news?lang=en&country=US&page=0&size=10").getJSONArray("news").getJSONObject(0);
        PopupMenu menu = openMenu(launcher, 1);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_share_news));
        Intent chooser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the heading, then " Read more...", a line break and the URL.
        assertEquals(story.getString("heading") + " Read more...\n" + story.getString("url"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trendsShowTheServersTermsCutLongOnesHideWhenNoneAndOpenASearch() throws Exception {
        Launcher launcher = openNews();
        await(() -> count(rows(launcher), "news") >= 10);
        // Row 0 of the list is the trends layout itself.
        TrendingLayout trending = (TrendingLayout) holderView(launcher, 0);
        await(() -> trending.getVisibility() == View.VISIBLE);
        FlowLayout flow = trending.findViewById(R.id.flow_tag_layout);
        List<String> terms = serverTrends("US");
        assertEquals(new HashSet<>(terms), new HashSet<>(tags(flow)));
        for (int i = 0; i < flow.getChildCount(); i++) {
            String term = (String) flow.getChildAt(i).getTag();
            String shown = ((TextView) flow.getChildAt(i)).getText().toString();
            // A term longer than 18 characters shows its first 15 characters plus "...", so a
            // 20-character term is shown as 18 characters; a term of 18 characters or fewer is
            // shown whole.
            assertEquals(term.length() > 18 ? term.substring(0, 15) + "..." : term, shown);
        }
        flow.getChildAt(0).performClick();
        Intent search = shadowOf(launcher).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), search.getComponent().getClassName());
        // Tapping a term opens the browser with the full term as the keyword.
        assertEquals(flow.getChildAt(0).getTag(), search.getStringExtra("keyword"));

        // the search screen's strip: the server's terms, and hidden when the server has none to give
        SearchTrendingLayout searchTrends = new SearchTrendingLayout(launcher);
        searchTrends.create(launcher);
        searchTrends.update(true);
        await(() -> searchTrends.getVisibility() == View.VISIBLE);
        assertEquals(new HashSet<>(terms), new HashSet<>(searchTrends.getTrendsSearch()));
        // With the server failing, the second strip gets no terms and stays hidden after the
        // background work has run.
        news.setFailing(true);
        SearchTrendingLayout empty = new SearchTrendingLayout(launcher);
        empty.create(launcher);
        empty.update(true);
        LauncherRobolectric.drainBackgroundThread();
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void readerOpensTheLinkWithItsTitleStepsBackAndAsksForTheEulaOnce() {
        // Opens the reader directly with a title and an article URL; the title goes to the action
        // bar and the URL is loaded.
        Intent intent = new Intent(context(), FullNewsActivity.class)
                .putExtra("news_title", "A story").putExtra("news_url", news.getBaseUrl() + "article?id=en-US-0");
        FullNewsActivity reader = Robolectric.buildActivity(FullNewsActivity.class, intent).setup().get();
        android.webkit.WebView web = reader.findViewById(R.id.newswebview);
        assertEquals("A story", reader.getSupportActionBar().getTitle());
        assertEquals(news.getBaseUrl() + "article?id=en-US-0", shadowOf(web).getLastLoadedUrl());
        // following a link in the page
        shadowOf(web).pushEntryToHistory(news.getBaseUrl() + "article?id=en-US-0");
        shadowOf(web).pushEntryToHistory(news.getBaseUrl() + "article?id=en-US-1");
        reader.onBackPressed();
        assertFalse(reader.isFinishing());
        assertEquals(news.getBaseUrl() + "article?id=en-US-0", web.getUrl());
        reader.onBackPressed();
        assertTrue(reader.isFinishing());

        // opened without a title (a web feed's item): the page's own title shows
        FullNewsActivity untitled = Robolectric.buildActivity(FullNewsActivity.class, new Intent(context(), FullNewsActivity.class)
                .putExtra("news_title", "").putExtra("news_url", news.getBaseUrl() + "article?id=en-US-2")).setup().get();
        android.webkit.WebView page = untitled.findViewById(R.id.newswebview);
        // The web chrome client's title callback fills the action bar when an empty title was
        // passed.
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "The page's title");
        assertEquals("The page's title", untitled.getSupportActionBar().getTitle());

        // the game button: the notice first, then the game; once agreed, no notice again
        Launcher launcher = openNews();
        await(() -> count(rows(launcher), "news") >= 10);
        // The first tap shows the notice with its box checked, and agreeing opens the US game URL
        // on the news server.
        launcher.getNewsLayout().findViewById(R.id.fab_to_game).performClick();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertTrue(((CheckBox) notice.findViewById(R.id.check)).isChecked());
        notice.findViewById(R.id.btn_agree).performClick();
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(news.getBaseUrl() + "gamezop?country=US", game.getStringExtra("news_url"));
        // Clearing the recorded dialogs shows that the second tap opens no notice and goes
        // straight to the game.
        ShadowAlertDialog.reset();
        launcher.getNewsLayout().findViewById(R.id.fab_to_game).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(news.getBaseUrl() + "gamezop?country=US", shadowOf(launcher).getNextStartedActivity().getStringExtra("news_url"));
    }

    @Test
    public void feedConfigChoosesTheFeedForCountryAndProAndReloadsWhenStale() throws Exception {
        // a stored configuration of two hours ago that turns the feed off
        context().getSharedPreferences("GameZop", Context.MODE_PRIVATE).edit()
                .putString("news_feed_settings", "{\"enable\":false,\"tblRatio\":3,\"cmFeeds\":[],\"tblFeeds\":[]}")
                .putLong("appConfigLoadTime", System.currentTimeMillis() - 2 * 3600_000L).commit();
        // The stored settings turn the feed off and are two hours old; starting the launcher must
        // treat them as stale and reload, which turns the US feed back on.
        Launcher launcher = LauncherRobolectric.startLauncher();
        LauncherRobolectric.drainBackgroundThread();
        launcher.getWorkspace().scrollLeft();
        await(() -> count(rows(launcher), "news") >= 10);
        // the launcher loaded the server's configuration for the US anew: its feed is on
        assertTrue(System.currentTimeMillis() - NewsFeedConfig.INSTANCE.getInitTime() < 60_000L);
        assertTrue(launcher.getNewsLayout() instanceof NewsListLayout);
        // The feed is on whether the flag passed is false or true, and the first story language is
        // English.
        assertTrue(NewsFeedConfig.INSTANCE.enableNewsFeed(false));
        assertTrue(NewsFeedConfig.INSTANCE.enableNewsFeed(true));
        assertEquals("en", NewsFeedConfig.INSTANCE.getCMMLanguages().get(0).getCode());

        // a country the feed does not serve: no feed, for pro or not
        LauncherRobolectric.reset();
        context().getSharedPreferences("GameZop", Context.MODE_PRIVATE).edit().clear().commit();
        simCountry("br");
        NewsFeedConfig.INSTANCE.init(context());
        LauncherRobolectric.drainBackgroundThread();
        // For Brazil the feed is off for both flag values, and the web feed's first language is
        // English.
        assertFalse(NewsFeedConfig.INSTANCE.enableNewsFeed(false));
        assertFalse(NewsFeedConfig.INSTANCE.enableNewsFeed(true));
        assertEquals("en", NewsFeedConfig.INSTANCE.getTaboolaLanguages().get(0).getCode());
    }
}
