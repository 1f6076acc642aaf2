/*
 * Drives the A/B test allocator through successive launches against the local config server. Each
 * launch is a new config manager and a new allocator that reads the two enable flags from the
 * fetched configuration. The group picked is stored in shared preferences, which persist across
 * launches within the test, so a later launch can keep it or clear it. The group is sent in the
 * recommendations URL under the TRC_EVI_KEY query parameter.
 */
package com.cyratra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.cyratra.android.global_components.configuration.TBLConfigManager;
import com.cyratra.android.global_components.network.TBLNetworkManager;
import com.cyratra.android.utils.TBLSharedPrefUtil;
import com.cyratra.cdn.CdnServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TBLABTestAllocatorTest {

    private static final String PUBLISHER = "news";
    /**
     * The four allowed groups. The last assertion shows that the two starting with 20366 belong to
     * the preload test.
     */
    private static final List<String> GROUPS = Arrays.asList("20684|2|26125", "20684|2|26126", "20366|2|25701", "20366|2|25700");

    private CdnServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts an allocator as the SDK does at init, and waits for it to hear the configuration. */
    private TBLABTestAllocator launch(boolean templateTest, boolean preloadTest) throws Exception {
        server.setConfigValue(PUBLISHER, "shouldEnableTemplateTest", templateTest);
        server.setConfigValue(PUBLISHER, "shouldEnablePreloadTest", preloadTest);
        TBLConfigManager configManager = new TBLConfigManager(new TBLNetworkManager());
        // The allocator is built before fetchConfig so that it is already subscribed when the
        // configuration arrives. awaitConfiguration returns only after earlier subscribers, the
        // allocator among them, have been told.
        TBLABTestAllocator allocator = new TBLABTestAllocator(context, configManager);
        configManager.fetchConfig(PUBLISHER);
        SdkTestSupport.awaitConfiguration(configManager);
        return allocator;
    }

    private static String trcEvi(TBLABTestAllocator allocator) {
        TemplateJS request = new TemplateJS();
        allocator.addAllocatedUserGroupToRequest(request);
        // Builds a request, lets the allocator add its group, and reads the group back from the
        // URL. The result is null when the allocator added nothing.
        return Uri.parse(request.getRecommendationsUrl("http://localhost")).getQueryParameter(TBLABTestAllocator.TRC_EVI_KEY);
    }

    @Test
    public void allocatesAStoredGroupForEnabledTestsSendsItAndRemovesItWhenBothAreOff() throws Exception {
        TBLABTestAllocator allocator = launch(true, true);
        String group = allocator.getAllocatedUserGroup();
        assertTrue(group, GROUPS.contains(group));
        assertEquals(group, TBLSharedPrefUtil.getAllocatedTestGroup(context));
        assertEquals(group, trcEvi(allocator));

        // Turning the template test off while the preload test stays on keeps the stored group
        // rather than reallocating it.
        assertEquals("the next launch keeps the group", group, launch(false, true).getAllocatedUserGroup());

        // With both tests off, the group is cleared from the allocator and from preferences, and
        // no parameter is sent.
        TBLABTestAllocator off = launch(false, false);
        assertNull(off.getAllocatedUserGroup());
        assertNull(TBLSharedPrefUtil.getAllocatedTestGroup(context));
        assertNull(trcEvi(off));

        // After the clear, a fresh allocation with only the preload test on draws from that test's
        // groups.
        assertTrue("only the preload test: a group of that test", launch(false, true).getAllocatedUserGroup().startsWith("20366|"));
    }
}
