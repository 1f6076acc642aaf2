package com.cyratra.android.global_components.monitor;

/**
 * The SDK's debug monitor; no monitor app is attached, so the SDK's parts only hand this on.
 */
public class TBLMonitorHelper {
}
