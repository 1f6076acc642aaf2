package com.welrovan.smart.android;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * An app or shortcut icon on the desktop, in the hotseat or in a folder.
 */
public class ShortcutInfo extends ItemInfo {
    /** The intent that starts the item. */
    public Intent intent;
    /** Whether the icon was set by the shortcut's creator rather than taken from the app. */
    public boolean customIcon;
    /** Whether the icon is the default one because the app's could not be loaded. */
    public boolean usingFallbackIcon;
    public Bitmap mIcon;
    public int unreadNum;

    public ShortcutInfo() {
        itemType = LauncherSettings.BaseLauncherColumns.ITEM_TYPE_SHORTCUT;
    }

    public ShortcutInfo(Intent intent, CharSequence title, Bitmap icon) {
        this();
        this.intent = intent;
        this.title = title;
        mIcon = icon;
    }

    /**
     * This constructor doesn't call this(), so the item type is application rather than shortcut.
     */
    public ShortcutInfo(AppInfo info) {
        title = info.title == null ? null : info.title.toString();
        // A copy of the app's intent, so changing this one leaves the app's untouched.
        intent = new Intent(info.intent);
        customIcon = false;
        mIcon = info.iconBitmap;
        unreadNum = info.unreadNum;
        itemType = LauncherSettings.BaseLauncherColumns.ITEM_TYPE_APPLICATION;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    public Bitmap getIcon(IconCache iconCache) {
        // Looked up from the cache once, then kept.
        if (mIcon == null && intent != null) {
            mIcon = iconCache.getIcon(intent);
        }
        return mIcon;
    }

    @Override
    public void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put(LauncherSettings.BaseLauncherColumns.TITLE, title != null ? title.toString() : null);
        values.put(LauncherSettings.BaseLauncherColumns.INTENT, intent != null ? intent.toUri(0) : null);
        // A custom icon is marked as a bitmap in the row. With no bitmap, no icon is written at
        // all.
        if (customIcon && mIcon != null) {
            values.put(LauncherSettings.BaseLauncherColumns.ICON_TYPE,
                    LauncherSettings.BaseLauncherColumns.ICON_TYPE_BITMAP);
            values.put(LauncherSettings.BaseLauncherColumns.ICON, Utilities.flattenBitmap(mIcon));
        } else if (!usingFallbackIcon && mIcon != null) {
            values.put(LauncherSettings.BaseLauncherColumns.ICON, Utilities.flattenBitmap(mIcon));
        }
    }

    @Override
    public void unbind() {
        super.unbind();
    }
}
