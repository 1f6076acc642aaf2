package com.cyratra.android.demand_view;

/**
 * Handed on to the units of a page; no unit of the app shows demand views.
 */
public class TBLDemandViewManager {
}
