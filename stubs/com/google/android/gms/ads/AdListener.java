/*
 * Stand-in for the ad SDK (its native-ad package is not served): told when a load fails.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
