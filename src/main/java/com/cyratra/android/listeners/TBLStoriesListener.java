package com.cyratra.android.listeners;

/**
 * Callbacks of a stories unit and of the classic unit inside it.
 */
public abstract class TBLStoriesListener extends TBLClassicListener {
}
