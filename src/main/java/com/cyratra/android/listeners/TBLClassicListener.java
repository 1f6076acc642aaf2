package com.cyratra.android.listeners;

/**
 * Callbacks of a classic unit, all on the main thread. Override the ones needed.
 */
public abstract class TBLClassicListener {

    /**
     * A recommendation was clicked.
     *
     * @return true to let the SDK open the item's URL, false when the app handles the click itself
     */
    public boolean onItemClick(String placementName, String itemId, String clickUrl, boolean isOrganic, String customData) {
        // Defaults to true, so a listener that does not override this lets the SDK open the item.
        return true;
    }

    /**
     * updateContent() has loaded the new recommendations.
     */
    public void onUpdateContentCompleted() {
    }

    public void onAdReceiveSuccess() {
    }

    public void onAdReceiveFail(String error) {
    }

    public void onEvent(int actionType, String data) {
    }

    public void onTaboolaWidgetOnTop() {
    }

    /**
     * The unit's content height changed, in pixels.
     */
    public void onResize(int height) {
    }
}
