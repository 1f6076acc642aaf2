/*
 * Checks a set of small SDK helpers in one Robolectric test, each against concrete inputs: the
 * external plugin loader, the title and text style builders, the home page color configuration,
 * the date formatter under both of its strategies, the feature check by version string, and the
 * sandbox API checks on a device without the AdServices extension. Each block builds what it
 * checks from scratch and asserts only on the values returned.
 */
package com.cyratra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Build;

import com.cyratra.android.global_components.configuration.TBLConfigManager;
import com.cyratra.android.global_components.network.TBLNetworkManager;
import com.cyratra.android.homepage.TBLHomePageColorConfig;
import com.cyratra.android.homepage.article_time.TBLDateFormatManager;
import com.cyratra.android.plugins.TBLExternalPlugin;
import com.cyratra.android.plugins.TBLExternalPluginLoader;
import com.cyratra.android.utils.TBLSandboxApiRestrictionChecker;
import com.cyratra.android.utils.style_properties.TBLTextStylePropertiesBuilder;
import com.cyratra.android.utils.style_properties.TBLTitleStylePropertiesBuilder;
import com.cyratra.android.utils.style_properties.TBLUiElementName;
import com.cyratra.android.utils.style_properties.TBLUiTextStyleProperties;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SdkHelpersTest {

    @Test
    public void helpersReturnWhatTheirCodeComputes() throws Exception {
        // The enable call, followed by configuring a web view, still leaves the flag reading
        // false, and the assertion records exactly that.
        TBLExternalPluginLoader plugins = new TBLExternalPluginLoader(new TBLConfigManager(new TBLNetworkManager()));
        plugins.loadPlugin(TBLExternalPlugin.TaboolaAdxPlugin.INSTANCE);
        plugins.enableOpeningUncaughtMLClicksInCCTab();
        plugins.addAdXRelatedConfigurationsToWebView(new TBLWebView(RuntimeEnvironment.getApplication(), null));
        assertFalse(plugins.isOpeningUncaughtMLClicksInCCTabEnabled());

        // The title builder yields an element named TITLE that carries the 2 lines and 4f line
        // spacing set on it.
        TBLUiTextStyleProperties title = new TBLTitleStylePropertiesBuilder().setLines(2).setAmountOfSpaceBetweenLines(4f).build();
        assertEquals(TBLUiElementName.TITLE, title.getName());
        assertEquals(2, title.getMaxLines());
        assertEquals(4f, title.getSpaceBetweenLines(), 0);
        // The text builder maps its string argument to an element name: "description" gives
        // DESCRIPTION, while a string it does not recognise, such as "subtitle", gives UNKNOWN
        // rather than failing.
        TBLUiTextStyleProperties description = new TBLTextStylePropertiesBuilder("description").setFontSize(13f).setFontDarkColor(Color.WHITE).build();
        assertEquals(TBLUiElementName.DESCRIPTION, description.getName());
        assertEquals(13f, description.getFontSize(), 0);
        // getDarkColor returns a boxed Integer, so the expected value is boxed too and
        // assertEquals compares objects.
        assertEquals(Integer.valueOf(Color.WHITE), description.getDarkColor());
        assertEquals(TBLUiElementName.UNKNOWN, new TBLTextStylePropertiesBuilder("subtitle").build().getName());

        // The lookup ignores case, so "Sports" and "SPORTS" both find the lowercase key, and light
        // and dark are separate maps: green in light, red in dark, each parsed with full alpha as
        // 0xff00ff00 and 0xffff0000. "news" in dark holds "bad", so the lookup falls back to
        // subSectionTextDefaultColor (0xff111111). A config without the section gives 0.
        TBLHomePageColorConfig colors = new TBLHomePageColorConfig(new JSONObject("{\"subSectionText\":{\"subSectionTextDefaultColor\":\"#111111\","
                + "\"light\":{\"sports\":\"#00ff00\"},\"dark\":{\"sports\":\"#ff0000\",\"news\":\"bad\"}}}"));
        assertEquals(0xff00ff00, colors.getColorForCategory("Sports", false));
        assertEquals(0xffff0000, colors.getColorForCategory("SPORTS", true));
        assertEquals(0xff111111, colors.getColorForCategory("news", true));
        assertEquals(0, new TBLHomePageColorConfig(new JSONObject("{}")).getColorForCategory("news", false));

        // Both strategies must agree. 48,600,000 ms is 13.5 hours after the epoch, 13:30 UTC on 1
        // January 1970, printed as 1:30 in 12-hour form. The custom symbols replace the locale's
        // own, so "evening" appears even under the German locale, whose month name is "Januar".
        for (String strategy : new String[]{"icu.util", "java.text"}) {
            TBLDateFormatManager dates = new TBLDateFormatManager(strategy);
            dates.setDateFormatSymbols(new String[]{"morning", "evening"});
            assertEquals("1:30 evening", dates.format(48_600_000L, "h:mm a", Locale.US, "UTC"));
            assertEquals("Januar 1:30 evening", dates.format(48_600_000L, "MMMM h:mm a", Locale.GERMANY, "UTC"));
        }

        // Features are gated by version. 5.2 enables the classic listener feature and 4.1 does
        // not, while 4 enables USE_ARA and 3.0 does not, so each feature's threshold lies between
        // its pair.
        assertTrue(new TBLCommonFeatures("5.2").isFeatureEnabled(TBLCommonFeatures.USE_CLASSIC_CLICK_LISTENER_WITHOUT_RETURN_VALUE));
        assertTrue(new TBLCommonFeatures("4").isFeatureEnabled(TBLCommonFeatures.USE_ARA));
        assertFalse(new TBLCommonFeatures("4.1").isFeatureEnabled(TBLCommonFeatures.USE_CLASSIC_CLICK_LISTENER_WITHOUT_RETURN_VALUE));
        assertFalse(new TBLCommonFeatures("3.0").isFeatureEnabled(TBLCommonFeatures.USE_ARA));

        // the device has no AdServices extension
        assertEquals(0, TBLSandboxApiRestrictionChecker.getAdServicesExtensionVersion());
        // With extension version 0, attribution and topics report unsupported, while the build
        // version check for the new topics callback still passes at the SDK level the test runs
        // on.
        assertFalse(TBLSandboxApiRestrictionChecker.isAttributionSupported(Build.VERSION.SDK_INT));
        assertFalse(TBLSandboxApiRestrictionChecker.isTopicsSupported());
        assertTrue(TBLSandboxApiRestrictionChecker.isBuildVersionSupportNewTopicsCallback());
    }
}
