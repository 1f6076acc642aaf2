package com.cyratra.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Created by Android when the app's process starts, before any of its activities: hands the
 * application context to the SDK, whose init takes none. Serves no data.
 */
public class TBLInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Stored for init, which builds the SDK with this context. Returning true reports that the
        // provider loaded.
        Taboola.setApplicationContext(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This provider serves no data; every query gets null.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
