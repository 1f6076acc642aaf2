package com.cyratra.android.utils;

/**
 * Extra properties the SDK acts on itself; any other key is UNRECOGNIZED and handed to the units.
 */
public enum TBLExtraProperty {
    KEEP_VIEW_ID("keepViewId"),
    SET_FETCH_POLICY("setFetchPolicy"),
    /**
     * Its null key never matches in getExtraProperty, so only the fallback there returns it.
     */
    UNRECOGNIZED(null);

    private final String mKey;

    TBLExtraProperty(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    /**
     * Never null: unknown keys give UNRECOGNIZED.
     */
    public static TBLExtraProperty getExtraProperty(String key) {
        for (TBLExtraProperty property : values()) {
            // Checking mKey first skips UNRECOGNIZED, so a null key also falls through to
            // UNRECOGNIZED.
            if (property.mKey != null && property.mKey.equals(key)) {
                return property;
            }
        }
        return UNRECOGNIZED;
    }
}
