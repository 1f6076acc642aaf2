/*
 * Defines the contract of the launcher's settings provider: its authority, the two table names
 * with their content uris, and the column names and integer codes stored in favorites rows. The
 * table names are also the path segments that LauncherProvider's SqlArguments reads as tables, and
 * the column names match the columns its DatabaseHelper creates.
 */
package com.welrovan.smart.android;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Tables and columns of the launcher's settings provider.
 */
public class LauncherSettings {
    /**
     * Must match the authority under which LauncherProvider is registered, or these uris won't
     * reach it.
     */
    public static final String AUTHORITY = "com.welrovan.smart.android.settings";

    public interface BaseLauncherColumns extends BaseColumns {
        String TITLE = "title";
        String INTENT = "intent";
        String ITEM_TYPE = "itemType";
        int ITEM_TYPE_APPLICATION = 0;
        int ITEM_TYPE_SHORTCUT = 1;
        String ICON_TYPE = "iconType";
        int ICON_TYPE_RESOURCE = 0;
        int ICON_TYPE_BITMAP = 1;
        String ICON_PACKAGE = "iconPackage";
        String ICON_RESOURCE = "iconResource";
        String ICON = "icon";
    }

    public static final class WorkspaceScreens implements BaseColumns {
        public static final String TABLE_NAME = "workspaceScreens";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
        public static final String SCREEN_RANK = "screenRank";
    }

    public static final class Favorites implements BaseLauncherColumns {
        public static final String TABLE_NAME = "favorites";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
        /**
         * notify=false makes LauncherProvider.sendNotify skip notifyChange for writes through this
         * uri.
         */
        public static final Uri CONTENT_URI_NO_NOTIFICATION =
                Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "?notify=false");

        public static Uri getContentUri(long id, boolean notify) {
            return Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/" + id + "?notify=" + notify);
        }

        public static final String CONTAINER = "container";
        /**
         * A folder's children store the folder's id in container, as LauncherProvider.loadFolder
         * writes them; these negative values mark the desktop and the hotseat instead.
         */
        public static final long CONTAINER_DESKTOP = -100;
        public static final long CONTAINER_HOTSEAT = -101;
        public static final String SCREEN = "screen";
        public static final String CELLX = "cellX";
        public static final String CELLY = "cellY";
        public static final String SPANX = "spanX";
        public static final String SPANY = "spanY";
        public static final String HIDDEN = "hidden";

        // the launcher's own items: the all-apps button, the clock widget and the booster
        public static final int ITEM_TYPE_FOLDER = 2;
        /**
         * An alias of ITEM_TYPE_FOLDER: both are 2, so rows written with either name carry the
         * same type.
         */
        public static final int ITEM_TYPE_USER_FOLDER = ITEM_TYPE_FOLDER;
        public static final int ITEM_TYPE_APPWIDGET = 4;
        public static final int ITEM_TYPE_ALL_APPS = 5;
        public static final int ITEM_TYPE_CUSTOM_WIDGET = 6;
        public static final int ITEM_TYPE_BOOSTER = 7;

        public static final String APPWIDGET_ID = "appWidgetId";
        public static final String APPWIDGET_PROVIDER = "appWidgetProvider";
        public static final String RESTORED = "restored";
    }
}
