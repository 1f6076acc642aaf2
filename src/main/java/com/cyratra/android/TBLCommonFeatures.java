/*
 * Derives a set of feature tags from the part of the API key before its first dot and answers
 * membership checks against that set.
 */
package com.cyratra.android;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Enables features according to the major version, for backwards compatibility.
 */

public class TBLCommonFeatures {

    public static final String USE_ARA = "useARA";
    public static final String USE_AB_TEST_ALLOCATOR = "useABTestAllocator";
    public static final String USE_CLASSIC_CLICK_LISTENER_WITHOUT_RETURN_VALUE = "useClassicClickListenerWithoutReturnValue";


    public TBLCommonFeatures(String apiKey) {
        String version = getMajorVersion(apiKey);
        // "5" enables all three tags and "4" enables two; any other prefix leaves the set empty,
        // e.g. "4.2" gives "4" and no click-listener tag.
        switch (version) {
            case "5":
                mFeatures.addAll(Arrays.asList(USE_CLASSIC_CLICK_LISTENER_WITHOUT_RETURN_VALUE,
                        USE_AB_TEST_ALLOCATOR,
                        USE_ARA
                ));

                break;
            case "4":
                mFeatures.addAll(Arrays.asList(
                        USE_AB_TEST_ALLOCATOR,
                        USE_ARA
                ));
                break;
        }
    }

    private String getMajorVersion(String apiKey) {
        // The dot is escaped because split takes a regex; a key with no dot returns the whole key.
        return apiKey.split("\\.")[0];
    }

    public boolean isFeatureEnabled(String featureTag) {
        return mFeatures.contains(featureTag);
    }

    /**
     * Field initializers run before the constructor body, so this set exists when the constructor
     * fills it despite being declared below.
     */
    public HashSet<String> mFeatures = new HashSet<>();

}
