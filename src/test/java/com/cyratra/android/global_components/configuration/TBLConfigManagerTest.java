/*
 * Checks TBLConfigManager against the local server. Subscribers registered before a fetch are told
 * in subscription order, and values from the server are readable afterwards in place of the
 * defaults passed in. A fetch from a stopped server reports an error and leaves the defaults in
 * effect.
 */
package com.cyratra.android.global_components.configuration;

import static com.cyratra.android.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyratra.android.SdkTestSupport;
import com.cyratra.android.global_components.TBLOnReadyListener;
import com.cyratra.android.global_components.network.TBLNetworkManager;
import com.cyratra.cdn.CdnServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TBLConfigManagerTest {

    private CdnServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Unsubscribes while being told, as the SDK's own subscribers do. */
    private static TBLOnReadyListener subscriber(String name, TBLConfigManager configManager, List<String> calls) {
        // Each listener removes itself inside its own callback, so the manager must tolerate
        // unsubscription during notification. The second subscriber still being told shows that it
        // does.
        TBLOnReadyListener listener = new TBLOnReadyListener() {
            @Override
            public void onReady() {
                calls.add(name + " ready");
                configManager.unsubscribeFromConfigurationChanges(this);
            }

            @Override
            public void onError(String errorMessage) {
                calls.add(name + " error");
                configManager.unsubscribeFromConfigurationChanges(this);
            }
        };
        configManager.subscribeToConfigurationChanges(listener);
        return listener;
    }

    @Test
    public void fetchedConfigurationReachesEverySubscriberInOrderAndAFailureReachesThemAsAnError() throws Exception {
        server.setConfigValue("news", "numberOfPreloadedWebViews", 3);
        TBLConfigManager configManager = new TBLConfigManager(new TBLNetworkManager());
        List<String> calls = new ArrayList<>();
        subscriber("first", configManager, calls);
        subscriber("second", configManager, calls);

        configManager.fetchConfig("news");
        // Both subscribers are told once each, first before second.
        await(() -> calls.size() == 2);
        assertEquals(Arrays.asList("first ready", "second ready"), calls);
        // The server's 3 replaces the default 0, and a false sent by the server overrides the
        // default true. Global values come back as strings.
        assertEquals(3, configManager.getConfigValue("numberOfPreloadedWebViews", 0));
        assertFalse(configManager.getConfigValue("shouldEnableTemplateTest", true));
        assertEquals("false", configManager.getGlobalValue("enableTrackingAra", null));

        // A new manager is used after the server stops, so nothing fetched earlier carries over.
        // The failure arrives as onError and the default true survives.
        server.stop();
        TBLConfigManager unreachable = new TBLConfigManager(new TBLNetworkManager());
        subscriber("third", unreachable, calls);
        unreachable.fetchConfig("news");
        await(() -> calls.size() == 3);
        assertEquals("third error", calls.get(2));
        assertTrue(unreachable.getConfigValue("shouldEnableTemplateTest", true));
    }
}
