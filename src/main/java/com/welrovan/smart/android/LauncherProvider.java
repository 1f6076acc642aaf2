/*
 * Serves the launcher's SQLite database as a content provider. SqlArguments turns uris of the form
 * /table or /table/id into a table and a where clause. Insert, update and delete notify observers
 * unless the uri carries notify=false. Item and screen ids come from counters that are seeded from
 * MAX(_id) of each table when the provider starts, and again after the default layout loads. When
 * the helper creates a new database it sets a preference flag; loadDefaultFavoritesIfNecessary
 * consumes that flag, schedules a one-time network-bound sync job and fills both tables from an
 * XML layout in one transaction.
 */
package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.welrovan.smart.android.utils.FirstTimeSyncWorker;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stores the home screen (favorites) and the screen order (workspaceScreens) in launcher.db.
 */
public class LauncherProvider extends ContentProvider {
    private static final String TAG = "LauncherProvider";

    private static final String DATABASE_NAME = "launcher.db";
    // Version 1 databases had no workspaceScreens table.
    private static final int DATABASE_VERSION = 2;

    /**
     * Preference key set by DatabaseHelper.onCreate and removed by
     * loadDefaultFavoritesIfNecessary, so each created database gets the default layout at most
     * once.
     */
    static final String EMPTY_DATABASE_CREATED = "EMPTY_DATABASE_CREATED";
    /**
     * Read by sendNotify: a missing value or true notifies, while any other value, such as the
     * false in CONTENT_URI_NO_NOTIFICATION, suppresses the notification.
     */
    private static final String PARAMETER_NOTIFY = "notify";

    private static final String TABLE_FAVORITES = LauncherSettings.Favorites.TABLE_NAME;
    private static final String TABLE_WORKSPACE_SCREENS = LauncherSettings.WorkspaceScreens.TABLE_NAME;

    private DatabaseHelper mOpenHelper;
    /**
     * Highest item id handed out or seeded so far; generateNewItemId pre-increments it, so after a
     * seed of 12 the next id is 13.
     */
    private long mMaxItemId;
    /**
     * The same scheme for workspaceScreens ids.
     */
    private long mMaxScreenId;
    /**
     * Set by onUpgrade and cleared by the first justLoadedOldDb() call.
     */
    private boolean mJustLoadedOldDb;

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        // Opening the database runs onCreate/onUpgrade before the ids are read.
        initializeMaxIds(mOpenHelper.getWritableDatabase());
        // Registered after the counters are seeded, so code that reaches the provider through
        // LauncherAppState can take ids at once.
        LauncherAppState.setLauncherProvider(this);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Only the path decides the type: /favorites gives vnd.android.cursor.dir/favorites, and
        // /favorites/7 gives vnd.android.cursor.item/favorites.
        SqlArguments args = new SqlArguments(uri, null, null);
        return (args.id == null ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + args.table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(args.table);
        Cursor result = qb.query(mOpenHelper.getWritableDatabase(), projection, args.where,
                args.args, null, null, sortOrder);
        // Ties the cursor to this uri, so notifyChange calls made by sendNotify for it mark the
        // cursor's data as changed.
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SqlArguments args = new SqlArguments(uri, null, null);
        // Favorites rows carry their own _id from generateNewItemId().
        long rowId = mOpenHelper.getWritableDatabase().insert(args.table, null, values);
        // SQLiteDatabase.insert returns -1 on failure; the caller then gets null and no
        // notification is sent.
        if (rowId < 0) {
            return null;
        }
        // withAppendedId keeps the query string, so a notify=false uri still suppresses the
        // notification for the new item uri.
        uri = ContentUris.withAppendedId(uri, rowId);
        sendNotify(uri);
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        int count = mOpenHelper.getWritableDatabase().delete(args.table, args.where, args.args);
        // When no rows changed, no notification is sent.
        if (count > 0) {
            sendNotify(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        int count = mOpenHelper.getWritableDatabase().update(args.table, values, args.where, args.args);
        if (count > 0) {
            sendNotify(uri);
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // super.applyBatch calls this provider's insert, update and delete on the same database,
        // so the whole batch commits together, or is rolled back by endTransaction if any
        // operation throws.
        db.beginTransaction();
        try {
            ContentProviderResult[] result = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    private void sendNotify(Uri uri) {
        String notify = uri.getQueryParameter(PARAMETER_NOTIFY);
        // A missing parameter counts as true.
        if (notify == null || "true".equals(notify)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Returns one more than the last id handed out or seeded by initializeMaxIds or
     * updateMaxItemId.
     */
    public long generateNewItemId() {
        mMaxItemId += 1;
        return mMaxItemId;
    }

    public long generateNewScreenId() {
        mMaxScreenId += 1;
        return mMaxScreenId;
    }

    /**
     * Lets the model move the counter, for example to the largest id it loaded, so that the next
     * generated id is id + 1.
     */
    public void updateMaxItemId(long id) {
        mMaxItemId = id;
    }

    public void updateMaxScreenId(long maxScreenId) {
        mMaxScreenId = maxScreenId;
    }

    /** True once after the database was upgraded from an older version. */
    public boolean justLoadedOldDb() {
        // The flag is read and cleared in one call, so a second call returns false until another
        // upgrade happens.
        boolean loadedOldDb = mJustLoadedOldDb;
        mJustLoadedOldDb = false;
        return loadedOldDb;
    }

    /**
     * Fills a freshly created database with a default layout. 0 and -1 both pick
     * R.xml.default_workspace; -1 (more than 5 columns) also clamps cellX to the grid.
     */
    public synchronized void loadDefaultFavoritesIfNecessary(int layoutResId, float numRows, float numColumns) {
        SharedPreferences sp = getContext().getSharedPreferences(
                LauncherAppState.getSharedPreferencesKey(), Context.MODE_PRIVATE);
        // Only a database created by DatabaseHelper.onCreate carries the flag; every other call
        // returns here.
        if (!sp.getBoolean(EMPTY_DATABASE_CREATED, false)) {
            return;
        }
        // Example: layoutResId -1 with numColumns 4.0 picks the default layout with maxCellX 3, so
        // x=5 in the XML is written as 3; any other id leaves x unclamped.
        int resId = layoutResId == 0 || layoutResId == -1 ? R.xml.default_workspace : layoutResId;
        int maxCellX = layoutResId == -1 ? (int) numColumns - 1 : Integer.MAX_VALUE;
        // The flag is removed before loading, so a load that fails partway is not repeated on a
        // later call.
        sp.edit().remove(EMPTY_DATABASE_CREATED).commit();
        // the launcher's first start: fill the theme catalogue once the device is online
        WorkManager.getInstance(getContext()).enqueue(new OneTimeWorkRequest.Builder(FirstTimeSyncWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build());
        // The layout's inserts share one transaction, but loadFavorites catches and logs its own
        // parse exceptions, so rows inserted before such a failure are still committed.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            loadFavorites(db, resId, maxCellX);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Reseeds both counters from the tables, which now hold the ids generated during loading.
        initializeMaxIds(db);
    }

    private void initializeMaxIds(SQLiteDatabase db) {
        mMaxItemId = maxId(db, TABLE_FAVORITES);
        mMaxScreenId = maxId(db, TABLE_WORKSPACE_SCREENS);
    }

    private static long maxId(SQLiteDatabase db, String table) {
        // MAX over a table always yields one row, holding NULL when the table is empty.
        Cursor c = db.rawQuery("SELECT MAX(_id) FROM " + table, null);
        try {
            return c.moveToNext() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Parses a default layout and writes its items and desktop screens. */
    private void loadFavorites(SQLiteDatabase db, int resId, int maxCellX) {
        Resources res = getContext().getResources();
        PackageManager pm = getContext().getPackageManager();
        ArrayList<Long> screenIds = new ArrayList<>();
        // try-with-resources closes the parser even when parsing throws.
        try (XmlResourceParser parser = res.getXml(resId)) {
            int type;
            // Skips the prolog and any whitespace up to the first start tag, the root element.
            while ((type = parser.next()) != XmlPullParser.START_TAG
                    && type != XmlPullParser.END_DOCUMENT) {
                // skip to the <favorites> root
            }
            // Depth of the root: the loop ends at the root's own end tag, and loadFolder consumes
            // a folder's children before control returns here.
            int depth = parser.getDepth();
            while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                    && type != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Attributes default to the desktop, screen 0 and cell 0,0. A non-numeric value
                // makes Long.parseLong throw, which ends the whole parse at the catch below but
                // keeps the rows already inserted.
                long container = attrLong(parser, "container", LauncherSettings.Favorites.CONTAINER_DESKTOP);
                long screen = attrLong(parser, "screen", 0);
                // Only x is clamped; with maxCellX equal to Integer.MAX_VALUE, min leaves x
                // unchanged.
                int x = Math.min((int) attrLong(parser, "x", 0), maxCellX);
                int y = (int) attrLong(parser, "y", 0);

                boolean added = false;
                if ("favorite".equals(name)) {
                    ContentValues values = resolveApp(parser, pm);
                    if (values != null) {
                        putPosition(values, generateNewItemId(), container, screen, x, y);
                        db.insert(TABLE_FAVORITES, null, values);
                        added = true;
                    }
                } else if ("folder".equals(name)) {
                    added = loadFolder(db, parser, res, pm, container, screen, x, y);
                }
                // Only screens that got at least one desktop item get a workspaceScreens row;
                // hotseat items and unresolved entries add none.
                if (added && container == LauncherSettings.Favorites.CONTAINER_DESKTOP
                        && !screenIds.contains(screen)) {
                    screenIds.add(screen);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Got exception parsing favorites.", e);
        }

        // Ranks follow ascending screen id: screens 3, 0 and 1 in the XML become ids 0, 1 and 3
        // with ranks 0, 1 and 2.
        Collections.sort(screenIds);
        for (int rank = 0; rank < screenIds.size(); rank++) {
            ContentValues values = new ContentValues();
            values.put(LauncherSettings.WorkspaceScreens._ID, screenIds.get(rank));
            values.put(LauncherSettings.WorkspaceScreens.SCREEN_RANK, rank);
            db.insert(TABLE_WORKSPACE_SCREENS, null, values);
        }
    }

    /** Writes a folder and its resolved children; writes nothing when no child resolves. */
    private boolean loadFolder(SQLiteDatabase db, XmlResourceParser parser, Resources res,
                               PackageManager pm, long container, long screen, int x, int y)
            throws Exception {
        // A title given as a string resource resolves through Resources, and a literal title is
        // used as written; with no title attribute the folder's title is null.
        int titleResId = parser.getAttributeResourceValue(null, "title", 0);
        String title = titleResId != 0 ? res.getString(titleResId) : parser.getAttributeValue(null, "title");

        List<ContentValues> children = new ArrayList<>();
        int depth = parser.getDepth();
        int type;
        // Reads up to the folder's own end tag, so the caller's loop resumes after the folder;
        // favorite start tags at any depth inside the folder are taken as children.
        while ((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (type == XmlPullParser.START_TAG && "favorite".equals(parser.getName())) {
                ContentValues values = resolveApp(parser, pm);
                if (values != null) {
                    children.add(values);
                }
            }
        }
        // A folder whose children all fail to resolve writes no row and takes no id, and the
        // caller then adds no screen for it.
        if (children.isEmpty()) {
            return false;
        }

        // The folder's id is taken before the children's ids, and each child stores it as its
        // container.
        long folderId = generateNewItemId();
        ContentValues folder = new ContentValues();
        folder.put(LauncherSettings.Favorites.TITLE, title);
        folder.put(LauncherSettings.Favorites.ITEM_TYPE, LauncherSettings.Favorites.ITEM_TYPE_FOLDER);
        putPosition(folder, folderId, container, screen, x, y);
        db.insert(TABLE_FAVORITES, null, folder);
        for (int i = 0; i < children.size(); i++) {
            ContentValues values = children.get(i);
            // Children are placed in one row at screen 0, with cellX equal to their order in the
            // XML (0, 1, 2 …) and cellY 0.
            putPosition(values, generateNewItemId(), folderId, 0, i, 0);
            db.insert(TABLE_FAVORITES, null, values);
        }
        return true;
    }

    /**
     * Resolves a favorite (packageName + className, or an intent uri) to an installed launcher
     * activity. Returns its title, intent and item type, or null when nothing is installed.
     */
    private ContentValues resolveApp(XmlResourceParser parser, PackageManager pm) throws Exception {
        String packageName = parser.getAttributeValue(null, "packageName");
        String className = parser.getAttributeValue(null, "className");
        String uri = parser.getAttributeValue(null, "uri");

        ComponentName cn;
        // An explicit component is used over a uri when both are given.
        if (packageName != null && className != null) {
            cn = new ComponentName(packageName, className);
        } else if (uri != null) {
            // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT; with no
            // match, the favorite is skipped.
            ResolveInfo ri = pm.resolveActivity(Intent.parseUri(uri, 0), PackageManager.MATCH_DEFAULT_ONLY);
            if (ri == null) {
                return null;
            }
            // Use the launcher activity of the app that handles the intent (none for the chooser).
            Intent launch = pm.getLaunchIntentForPackage(ri.activityInfo.packageName);
            if (launch == null) {
                return null;
            }
            cn = launch.getComponent();
        } else {
            return null;
        }

        ActivityInfo info;
        try {
            // Confirms the component exists and supplies its label; NameNotFoundException means it
            // is not installed, and the favorite is skipped.
            info = pm.getActivityInfo(cn, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Unable to add favorite: " + cn);
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        ContentValues values = new ContentValues();
        values.put(LauncherSettings.Favorites.TITLE, info.loadLabel(pm).toString());
        // Stored as toUri(0), the same string form that ModelUtils.shortcutExists and
        // appWasRestored compare against.
        values.put(LauncherSettings.Favorites.INTENT, intent.toUri(0));
        values.put(LauncherSettings.Favorites.ITEM_TYPE, LauncherSettings.Favorites.ITEM_TYPE_APPLICATION);
        return values;
    }

    private static void putPosition(ContentValues values, long id, long container, long screen,
                                    int x, int y) {
        // Every layout item, folders included, spans 1x1.
        values.put(LauncherSettings.Favorites._ID, id);
        values.put(LauncherSettings.Favorites.CONTAINER, container);
        values.put(LauncherSettings.Favorites.SCREEN, screen);
        values.put(LauncherSettings.Favorites.CELLX, x);
        values.put(LauncherSettings.Favorites.CELLY, y);
        values.put(LauncherSettings.Favorites.SPANX, 1);
        values.put(LauncherSettings.Favorites.SPANY, 1);
    }

    private static long attrLong(XmlResourceParser parser, String name, long defaultValue) {
        String value = parser.getAttributeValue(null, name);
        // A missing attribute gives the default value; an unparsable one throws
        // NumberFormatException.
        return value != null ? Long.parseLong(value) : defaultValue;
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade with the old version
            // the next time the database opens.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Rows that don't set them get appWidgetId -1, restored 0 and hidden 0 from the column
            // defaults.
            db.execSQL("CREATE TABLE favorites (" +
                    "_id INTEGER PRIMARY KEY," +
                    "title TEXT," +
                    "intent TEXT," +
                    "container INTEGER," +
                    "screen INTEGER," +
                    "cellX INTEGER," +
                    "cellY INTEGER," +
                    "spanX INTEGER," +
                    "spanY INTEGER," +
                    "itemType INTEGER," +
                    "appWidgetId INTEGER NOT NULL DEFAULT -1," +
                    "appWidgetProvider TEXT," +
                    "isShortcut INTEGER," +
                    "iconType INTEGER," +
                    "iconPackage TEXT," +
                    "iconResource TEXT," +
                    "icon BLOB," +
                    "uri TEXT," +
                    "displayMode INTEGER," +
                    "restored INTEGER NOT NULL DEFAULT 0," +
                    "hidden INTEGER NOT NULL DEFAULT 0" +
                    ");");
            // Shared with onUpgrade; IF NOT EXISTS lets the same statement run on both paths.
            createWorkspaceScreensTable(db);

            // Tells loadDefaultFavoritesIfNecessary() to load the default layout.
            getContext().getSharedPreferences(LauncherAppState.getSharedPreferencesKey(),
                    Context.MODE_PRIVATE).edit().putBoolean(EMPTY_DATABASE_CREATED, true).commit();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 2) {
                // The new table starts empty.
                createWorkspaceScreensTable(db);
            }
            // The loader rebuilds the screen order and the max ids from the loaded items.
            mJustLoadedOldDb = true;
        }

        private void createWorkspaceScreensTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS workspaceScreens (" +
                    "_id INTEGER," +
                    "screenRank INTEGER" +
                    ");");
        }
    }

    /** Table and where clause of a "/table" or "/table/<id>" uri. */
    private static class SqlArguments {
        final String table;
        final String id;
        final String where;
        final String[] args;

        SqlArguments(Uri uri, String selection, String[] selectionArgs) {
            List<String> segments = uri.getPathSegments();
            // The first path segment is used as the table name exactly as given, for example
            // favorites or workspaceScreens.
            table = segments.get(0);
            if (segments.size() == 1) {
                id = null;
                where = selection;
                args = selectionArgs;
            } else {
                id = segments.get(1);
                where = selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
                int extra = selectionArgs == null ? 0 : selectionArgs.length;
                args = new String[1 + extra];
                args[0] = id;
                if (extra > 0) {
                    System.arraycopy(selectionArgs, 0, args, 1, extra);
                }
            }
        }
    }
}
