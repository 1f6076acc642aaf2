package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.ContentValues;

/**
 * A widget on the desktop: an app widget, or the launcher's own clock (widget id -100).
 */
public class LauncherAppWidgetInfo extends ItemInfo {
    /** The widget id of the launcher's own clock, which no AppWidgetHost knows. */
    public static final int CLOCK_WIDGET_ID = -100;

    public int appWidgetId;
    public ComponentName providerName;

    public LauncherAppWidgetInfo(int appWidgetId, ComponentName providerName) {
        this.appWidgetId = appWidgetId;
        this.providerName = providerName;
        // The type follows only from the id. CLOCK_WIDGET_ID gives the custom widget type; any
        // other id, including -1, gives an app widget.
        itemType = appWidgetId == CLOCK_WIDGET_ID ? LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_WIDGET
                : LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET;
    }

    @Override
    public void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put(LauncherSettings.Favorites.APPWIDGET_ID, appWidgetId);
        // A null provider leaves APPWIDGET_PROVIDER out of the values. An insert then stores NULL,
        // and an update leaves the stored value as it was.
        if (providerName != null) {
            values.put(LauncherSettings.Favorites.APPWIDGET_PROVIDER, providerName.flattenToString());
        }
    }
}
