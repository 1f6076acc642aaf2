package com.welrovan.smart.android;

import android.content.ContentValues;
import android.content.Intent;

/**
 * An item of the home screen model: an app, a shortcut, a folder or a widget.
 */
public class ItemInfo {
    public static final int NO_ID = -1;

    public long id = NO_ID;
    public int itemType;
    public long container = NO_ID;
    public long screenId = -1;
    public int cellX = -1;
    public int cellY = -1;
    public int spanX = 1;
    public int spanY = 1;
    public int minSpanX = 1;
    public int minSpanY = 1;
    public CharSequence title;
    /** Where an item was dropped, if it was dropped by the user. */
    public int[] dropPos = null;

    public Intent getIntent() {
        return null;
    }

    public void onAddToDatabase(ContentValues values) {
        values.put(LauncherSettings.BaseLauncherColumns.ITEM_TYPE, itemType);
        values.put(LauncherSettings.Favorites.CONTAINER, container);
        values.put(LauncherSettings.Favorites.SCREEN, screenId);
        values.put(LauncherSettings.Favorites.CELLX, cellX);
        values.put(LauncherSettings.Favorites.CELLY, cellY);
        values.put(LauncherSettings.Favorites.SPANX, spanX);
        values.put(LauncherSettings.Favorites.SPANY, spanY);
    }

    public void updateValuesWithCoordinates(ContentValues values, int cellX, int cellY) {
        values.put(LauncherSettings.Favorites.CELLX, cellX);
        values.put(LauncherSettings.Favorites.CELLY, cellY);
    }

    /** Drops what the item holds for its view once it is off the screen. */
    public void unbind() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(id=" + id + " type=" + itemType + " container=" + container
                + " screen=" + screenId + " cell(" + cellX + "," + cellY + ") span(" + spanX + "," + spanY
                + ") title=" + title + ")";
    }
}
