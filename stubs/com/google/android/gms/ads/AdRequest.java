/*
 * Stand-in for the ad SDK (its native-ad package is not served): a plain stand-in that lets the
 * code run. A request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
