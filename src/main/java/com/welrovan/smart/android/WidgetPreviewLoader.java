/*
 * Keeps previews in one SQLite table keyed by name and size, and removes a package's rows by
 * matching names that begin with the widget or shortcut prefix, the package name and a slash.
 * CacheDb creates the table on first open and empties it when the version changes;
 * removePackageFromDb reaches the writable database through it.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The store of the widget and shortcut previews shown by the widget picker.
 */
public class WidgetPreviewLoader {
    /**
     * Stored names begin with one of these prefixes; removePackageFromDb matches on them, so a row
     * whose name begins otherwise is left in place.
     */
    static final String WIDGET_PREFIX = "Widget:";
    static final String SHORTCUT_PREFIX = "Shortcut:";

    public static class CacheDb extends SQLiteOpenHelper {
        static final int DB_VERSION = 2;
        static final String DB_NAME = "widgetpreviews.db";
        static final String TABLE_NAME = "shortcut_and_widget_previews";
        static final String COLUMN_NAME = "name";
        static final String COLUMN_SIZE = "size";
        static final String COLUMN_PREVIEW_BITMAP = "preview_bitmap";

        public CacheDb(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // The composite primary key allows one row per name and size pair, so one name can
            // hold previews of several sizes.
            database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    COLUMN_NAME + " TEXT NOT NULL, " +
                    COLUMN_SIZE + " TEXT NOT NULL, " +
                    COLUMN_PREVIEW_BITMAP + " BLOB NOT NULL, " +
                    "PRIMARY KEY (" + COLUMN_NAME + ", " + COLUMN_SIZE + ") " +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops every stored preview instead of migrating it; the table and
            // its schema stay as they are.
            if (oldVersion != newVersion) {
                db.execSQL("DELETE FROM " + TABLE_NAME);
            }
        }
    }

    /** Drops the cached previews of the package's widgets and shortcuts. */
    public static void removePackageFromDb(final CacheDb cacheDb, final String packageName) {
        // For package "com.example.app" the patterns are "Widget:com.example.app/%" and
        // "Shortcut:com.example.app/%". So "Widget:com.example.app/.Clock" matches, while the
        // slash keeps "Widget:com.example.apps/.Clock" out.
        cacheDb.getWritableDatabase().delete(CacheDb.TABLE_NAME,
                CacheDb.COLUMN_NAME + " LIKE ? OR " + CacheDb.COLUMN_NAME + " LIKE ?",
                new String[]{WIDGET_PREFIX + packageName + "/%", SHORTCUT_PREFIX + packageName + "/%"});
    }
}
