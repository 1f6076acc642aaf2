package com.welrovan.smart.android;

import android.content.ContentValues;

import java.util.ArrayList;

/**
 * A folder of shortcuts on the desktop or in the hotseat.
 */
public class FolderInfo extends ItemInfo {
    public ArrayList<ShortcutInfo> contents = new ArrayList<ShortcutInfo>();
    /** The folder that holds the hidden apps. */
    public boolean hidden;

    public FolderInfo() {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_FOLDER;
    }

    public void add(ShortcutInfo item) {
        contents.add(item);
    }

    public void remove(ShortcutInfo item) {
        contents.remove(item);
    }

    @Override
    public void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put(LauncherSettings.BaseLauncherColumns.TITLE, title != null ? title.toString() : null);
        values.put(LauncherSettings.Favorites.HIDDEN, hidden ? 1 : 0);
    }
}
