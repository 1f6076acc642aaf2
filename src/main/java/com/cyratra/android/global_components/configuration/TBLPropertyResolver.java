package com.cyratra.android.global_components.configuration;

import com.cyratra.android.utils.TBLExtraProperty;

public class TBLPropertyResolver {

    /**
     * The configuration key of an extra property: the key it is passed under.
     */
    public static String resolve(TBLExtraProperty extraProperty) {
        // Null for UNRECOGNIZED, whose key is null.
        return extraProperty.getKey();
    }
}
