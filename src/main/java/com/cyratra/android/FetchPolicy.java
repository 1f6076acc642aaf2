package com.cyratra.android;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * How a page's fetch manager runs its units' fetches: one after another, or all at once.
 */
public class FetchPolicy {

    public static final String SERIAL = "serial";
    public static final String PARALLEL = "parallel";

    /**
     * The check runs only in lint at build time. At runtime any string can be passed.
     */
    @StringDef({SERIAL, PARALLEL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PolicyDef {
    }

    /**
     * 0 is parallel, 1 serial; any other value gives null.
     */
    public static String covertFetchPolicy(int policy) {
        // Callers must handle null. The fetch manager treats any policy that is not serial, null
        // included, as parallel.
        switch (policy) {
            case 0:
                return PARALLEL;
            case 1:
                return SERIAL;
            default:
                return null;
        }
    }
}
