package com.cyratra.android.global_components.advertisingid;

/**
 * The device's advertising id. The app has no advertising id service, so there is none to hold;
 * the SDK's parts only hand this on.
 */
public class TBLAdvertisingIdInfo {
}
