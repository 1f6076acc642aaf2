/*
 * Gathers stateless helpers for the launcher model. Queries go through the content resolver to
 * LauncherSettings uris, and position writes go through
 * LauncherModelNew.updateItemInDatabaseHelper. Free-cell searches read every favorites row's
 * position with getItemsInLocalCoordinates and mark the occupied desktop cells of one screen on a
 * grid sized by the current device profile. They then scan the screens in list order for the first
 * free area. The remaining helpers build ShortcutInfo items from favorites cursor rows, taking the
 * icon from the icon cache, a package resource, the stored blob or the model's fallback icon.
 */
package com.welrovan.smart.android;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.welrovan.smart.android.models.AppComparator;
import com.welrovan.smart.android.models.ItemInfoFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Static helpers of the launcher model: favorites database queries, free-cell searches and the
 * building of items from favorites rows.
 */
public class ModelUtils {

    private ModelUtils() {
    }

    /** Items whose component matches the filter; folder children are checked with the folder as parent. */
    public static ArrayList<ItemInfo> filterItemInfos(Collection<ItemInfo> infos, ItemInfoFilter f) {
        // LinkedHashSet keeps first-seen order and adds an item equal to one already present only
        // once.
        LinkedHashSet<ItemInfo> filtered = new LinkedHashSet<ItemInfo>();
        for (ItemInfo i : infos) {
            if (i instanceof ShortcutInfo) {
                ShortcutInfo info = (ShortcutInfo) i;
                ComponentName cn = info.intent != null ? info.intent.getComponent() : null;
                // Items whose intent has no component are never passed to the filter.
                if (cn != null && f.filterItem(null, info, cn)) {
                    filtered.add(info);
                }
            } else if (i instanceof FolderInfo) {
                FolderInfo folder = (FolderInfo) i;
                // The folder itself is never added, only its matching children.
                for (ShortcutInfo s : folder.contents) {
                    ComponentName cn = s.intent != null ? s.intent.getComponent() : null;
                    if (cn != null && f.filterItem(folder, s, cn)) {
                        filtered.add(s);
                    }
                }
            } else if (i instanceof LauncherAppWidgetInfo) {
                LauncherAppWidgetInfo info = (LauncherAppWidgetInfo) i;
                if (info.providerName != null && f.filterItem(null, info, info.providerName)) {
                    filtered.add(info);
                }
            }
        }
        return new ArrayList<ItemInfo>(filtered);
    }

    /** Screen rank to screen id, from the workspaceScreens table. */
    public static TreeMap<Integer, Long> loadWorkspaceScreensDb(Context context) {
        TreeMap<Integer, Long> orderedScreens = new TreeMap<Integer, Long>();
        Cursor c = context.getContentResolver().query(LauncherSettings.WorkspaceScreens.CONTENT_URI,
                null, null, null, null);
        // A null cursor gives an empty map instead of an exception.
        if (c == null) return orderedScreens;
        try {
            int idIndex = c.getColumnIndexOrThrow(LauncherSettings.WorkspaceScreens._ID);
            int rankIndex = c.getColumnIndexOrThrow(LauncherSettings.WorkspaceScreens.SCREEN_RANK);
            while (c.moveToNext()) {
                // Keyed by rank, so iteration follows rank order; two rows with the same rank keep
                // only the id read last.
                orderedScreens.put(c.getInt(rankIndex), c.getLong(idIndex));
            }
        } finally {
            c.close();
        }
        return orderedScreens;
    }

    /** Distinct screen ids of the desktop favorites, in ascending order. */
    public static Collection<Long> loadWorkspaceScreensDbByFav(Context context) {
        // TreeSet sorts and drops duplicates: rows on screens 3, 0 and 3 give [0, 3].
        TreeSet<Long> screens = new TreeSet<Long>();
        Cursor c = context.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
                new String[]{LauncherSettings.Favorites.SCREEN},
                LauncherSettings.Favorites.CONTAINER + "=?",
                new String[]{String.valueOf(LauncherSettings.Favorites.CONTAINER_DESKTOP)}, null);
        if (c == null) return screens;
        try {
            while (c.moveToNext()) {
                screens.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return screens;
    }

    /** Whether a favorites row has this title and intent. */
    public static boolean shortcutExists(Context context, String title, Intent intent) {
        return rowExists(context, LauncherSettings.Favorites.TITLE + "=? and "
                + LauncherSettings.Favorites.INTENT + "=?", new String[]{title, intent.toUri(0)});
    }

    /** Whether an app, shortcut or folder row has this title. */
    public static boolean shortcutFolderExists(Context context, String title) {
        // The type codes are bound as strings; SQLite converts them to numbers when comparing them
        // with the integer itemType column.
        return rowExists(context, LauncherSettings.Favorites.TITLE + "=? and "
                        + LauncherSettings.Favorites.ITEM_TYPE + " in (?,?,?)",
                new String[]{title,
                        String.valueOf(LauncherSettings.Favorites.ITEM_TYPE_APPLICATION),
                        String.valueOf(LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT),
                        String.valueOf(LauncherSettings.Favorites.ITEM_TYPE_FOLDER)});
    }

    /** Whether the row with this intent is flagged as restored. */
    public static boolean appWasRestored(Context context, Intent intent) {
        return rowExists(context, LauncherSettings.Favorites.INTENT + "=? and "
                + LauncherSettings.Favorites.RESTORED + "=?", new String[]{intent.toUri(0), "1"});
    }

    private static boolean rowExists(Context context, String selection, String[] args) {
        Cursor c = context.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
                new String[]{LauncherSettings.Favorites._ID}, selection, args, null);
        if (c == null) return false;
        try {
            // Only existence matters: the result is true when at least one row came back.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** First free desktop cell on screens from firstScreenIndex on, as the favorites table has them; null if none. */
    public static Pair<Long, int[]> findNextAvailableIconSpace(Context context, String title, Intent intent,
                                                               int firstScreenIndex, ArrayList<Long> screens) {
        // Reads the table afresh on each call, so items not yet written are not seen; only 1x1
        // areas are sought.
        return findSpot(getItemsInLocalCoordinates(context), screens, firstScreenIndex, 1, 1);
    }

    /** The booster button is placed like any other icon. */
    public static Pair<Long, int[]> findNextAvailableIconSpaceBooster(Context context, String title, Intent intent,
                                                                      int firstScreenIndex, ArrayList<Long> screens) {
        return findNextAvailableIconSpace(context, title, intent, firstScreenIndex, screens);
    }

    /** Sets the item's position and writes it to its row. */
    public static void moveItemInDatabase(Context context, ItemInfo item, long container, long screenId,
                                          int cellX, int cellY) {
        // The in-memory item takes the new place before the row is written through the helper.
        item.container = container;
        item.screenId = screenId;
        item.cellX = cellX;
        item.cellY = cellY;
        final ContentValues values = new ContentValues();
        values.put(LauncherSettings.Favorites.CONTAINER, container);
        values.put(LauncherSettings.Favorites.SCREEN, screenId);
        values.put(LauncherSettings.Favorites.CELLX, cellX);
        values.put(LauncherSettings.Favorites.CELLY, cellY);
        LauncherModelNew.updateItemInDatabaseHelper(context, values, item, "moveItemInDatabase");
    }

    /** Writes all of the item's values to its row. */
    public static void updateItemInDatabase(Context context, ItemInfo item) {
        final ContentValues values = new ContentValues();
        item.onAddToDatabase(values);
        // onAddToDatabase fills the item's own columns, and then the coordinates from its current
        // cellX and cellY are added.
        item.updateValuesWithCoordinates(values, item.cellX, item.cellY);
        LauncherModelNew.updateItemInDatabaseHelper(context, values, item, "updateItemInDatabase");
    }

    /** The folder with this id, created and put into the map if missing. */
    public static FolderInfo findOrMakeFolder(HashMap<Long, FolderInfo> folders, long id) {
        FolderInfo folder = folders.get(id);
        if (folder == null) {
            // The new FolderInfo is stored under the id at once, so a child met before its
            // folder's row and the folder row itself share one object.
            folder = new FolderInfo();
            folders.put(id, folder);
        }
        return folder;
    }

    /** Rewrites the row when the stored icon differs from the current one, unless that is the default icon. */
    public static void updateSavedIcon(Context context, IconCache iconCache, ShortcutInfo info, byte[] stored) {
        Bitmap current = info.getIcon(iconCache);
        // No write happens when the item has no icon or shows the default one, so the stored
        // bitmap is kept in those cases.
        if (current == null || iconCache.isDefaultIcon(current)) return;
        Bitmap saved = stored == null ? null : BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // A missing or undecodable blob counts as different, so the row is rewritten with the
        // current icon.
        if (saved == null || !saved.sameAs(current)) {
            updateItemInDatabase(context, info);
        }
    }

    /** Whether the package is enabled and has this activity. */
    public static boolean isValidPackageComponent(PackageManager pm, ComponentName cn) {
        try {
            // Both checks must pass; a missing package or activity throws NameNotFoundException,
            // and the result is false.
            return pm.getApplicationInfo(cn.getPackageName(), 0).enabled
                    && pm.getActivityInfo(cn, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether the installed package is disabled; false when it is not installed. */
    public static boolean isPackageDisabled(PackageManager pm, String packageName) {
        try {
            return !pm.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether the item is a shortcut that launches an app (MAIN + LAUNCHER). */
    public static boolean isShortcutInfoUpdateable(ItemInfo item) {
        if (!(item instanceof ShortcutInfo)) return false;
        Intent intent = ((ShortcutInfo) item).intent;
        // A null intent, or any other action or category, gives false.
        return intent != null && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Placeholder for a restored app that is not installed yet: stored title, default icon. */
    public static ShortcutInfo getRestoredItemInfo(Cursor c, IconCache iconCache, int titleIndex, Intent intent) {
        final ShortcutInfo info = new ShortcutInfo();
        info.title = c.getString(titleIndex);
        // The icon is whatever the icon cache returns for the intent, and usingFallbackIcon marks
        // it as not the app's own.
        info.mIcon = iconCache.getIcon(intent);
        info.usingFallbackIcon = true;
        info.itemType = LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT;
        return info;
    }

    /** Market details intent for the package of a restored item. */
    public static Intent getRestoredItemIntent(Cursor c, Context context, Intent intent) {
        ComponentName cn = intent.getComponent();
        // The component's package is preferred over the intent's package.
        String packageName = cn != null ? cn.getPackageName() : intent.getPackage();
        Uri uri = new Uri.Builder().scheme("market").authority("details")
                .appendQueryParameter("id", packageName).build();
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /** App item for the intent, or null if it no longer resolves; label and icon come from the app. */
    public static ShortcutInfo getShortcutInfo(PackageManager pm, LauncherModelNew model, Intent intent, Context context,
                                               Cursor c, int iconIndex, int titleIndex,
                                               HashMap<Object, CharSequence> labelCache) {
        // When no activity resolves, the caller gets null.
        final ResolveInfo ri = pm.resolveActivity(intent, 0);
        if (ri == null) return null;
        final ShortcutInfo info = new ShortcutInfo();
        info.itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
        // The key is the resolved activity, which can differ from the intent's component; the
        // label cache is keyed by it, while the icon lookup prefers the intent's component.
        final ComponentName key = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        Bitmap icon = model.getIconCache().getIcon(intent.getComponent() != null ? intent.getComponent() : key,
                ri, labelCache);
        // The icon comes from the icon cache first, then the stored blob, then the model's
        // fallback icon, which also sets usingFallbackIcon.
        if (icon == null) icon = iconFromBlob(c, iconIndex, context);
        if (icon == null) {
            icon = model.getFallbackIcon();
            info.usingFallbackIcon = true;
        }
        info.mIcon = icon;
        // With a null labelCache nothing is cached, and every call loads the label from the
        // package manager.
        CharSequence title = labelCache != null ? labelCache.get(key) : null;
        if (title == null) {
            title = ri.loadLabel(pm);
            if (labelCache != null) labelCache.put(key, title);
        }
        // An empty app label falls back to the title stored in the row.
        info.title = !TextUtils.isEmpty(title) ? title : c.getString(titleIndex);
        return info;
    }

    /** The all-apps button item. */
    public static ShortcutInfo getShortcutInfo(Cursor c, Context context, int titleIndex) {
        final ShortcutInfo info = new ShortcutInfo();
        info.itemType = LauncherSettings.Favorites.ITEM_TYPE_ALL_APPS;
        String title = c.getString(titleIndex);
        // A null or empty stored title falls back to the all_apps_button_label string.
        info.title = !TextUtils.isEmpty(title) ? title
                : context.getResources().getString(R.string.all_apps_button_label);
        return info;
    }

    /** The booster button item. */
    public static ShortcutInfo getShortcutBoosterInfo(Cursor c, int titleIndex) {
        final ShortcutInfo info = new ShortcutInfo();
        info.itemType = LauncherSettings.Favorites.ITEM_TYPE_BOOSTER;
        info.title = c.getString(titleIndex);
        return info;
    }

    /** Shortcut item with its icon from a package resource or the stored bitmap, else the fallback icon. */
    public static ShortcutInfo getShortcutInfo(Cursor c, LauncherModelNew model, Context context, int iconTypeIndex,
                                               int iconPackageIndex, int iconResourceIndex, int iconIndex,
                                               int titleIndex) {
        final ShortcutInfo info = new ShortcutInfo();
        info.itemType = LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT;
        info.title = c.getString(titleIndex);
        Bitmap icon = null;
        // Bitmap-type rows take their icon only from the blob, and customIcon records whether it
        // decoded; resource-type rows try the package resource first and then the blob.
        if (c.getInt(iconTypeIndex) == LauncherSettings.Favorites.ICON_TYPE_BITMAP) {
            icon = iconFromBlob(c, iconIndex, context);
            info.customIcon = icon != null;
        } else {
            try {
                Resources res = context.getPackageManager().getResourcesForApplication(c.getString(iconPackageIndex));
                // getIdentifier resolves the stored full resource name and returns 0 when it is
                // not found, which leaves the icon null.
                int id = res.getIdentifier(c.getString(iconResourceIndex), null, null);
                if (id != 0) icon = Utilities.createIconBitmap(res.getDrawable(id, null), context);
            } catch (Exception e) {
                // the package or its resource is gone: use the stored icon
            }
            if (icon == null) icon = iconFromBlob(c, iconIndex, context);
        }
        if (icon == null) {
            icon = model.getFallbackIcon();
            info.usingFallbackIcon = true;
        }
        info.mIcon = icon;
        return info;
    }

    private static Bitmap iconFromBlob(Cursor c, int iconIndex, Context context) {
        byte[] data = c.getBlob(iconIndex);
        // decodeByteArray returns null for data it can't decode, which lets the caller fall
        // through to the next icon source.
        Bitmap b = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        return b == null ? null : Utilities.createIconBitmap(b, context);
    }

    /** Rows taken by the full-width clock widget. */
    public static int getSpanY(Context context, DeviceProfile grid) {
        // Example: 5 rows give 5 / 4 = 1.25, cast to 1; 8 rows give 2; fewer than 4 rows cast to 0
        // and max raises it to 1.
        return Math.max(1, (int) (grid.numRows / 4));
    }

    /** Position and size of every favorites row, read from the database. */
    public static ArrayList<ItemInfo> getItemsInLocalCoordinates(Context context) {
        ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
        final ContentResolver cr = context.getContentResolver();
        // Reads every row, including folder children and hotseat items; the cell search keeps only
        // desktop rows.
        Cursor c = cr.query(LauncherSettings.Favorites.CONTENT_URI, new String[]{
                LauncherSettings.Favorites.ITEM_TYPE, LauncherSettings.Favorites.CONTAINER,
                LauncherSettings.Favorites.SCREEN, LauncherSettings.Favorites.CELLX,
                LauncherSettings.Favorites.CELLY, LauncherSettings.Favorites.SPANX,
                LauncherSettings.Favorites.SPANY}, null, null, null);
        if (c == null) return items;
        try {
            while (c.moveToNext()) {
                ItemInfo item = new ItemInfo();
                // The column indexes follow the projection order above.
                item.itemType = c.getInt(0);
                item.container = c.getLong(1);
                item.screenId = c.getLong(2);
                item.cellX = c.getInt(3);
                item.cellY = c.getInt(4);
                item.spanX = c.getInt(5);
                item.spanY = c.getInt(6);
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }

    /** First free spanX x spanY desktop area on any of the screens, in order; null if none. */
    public static Pair<Long, int[]> findNextCustomWidgetCoordinates(ArrayList<ItemInfo> items, ArrayList<Long> screens,
                                                                    int spanX, int spanY) {
        // Searches from the first screen and returns the chosen screen id with its cell.
        return findSpot(items, screens, 0, spanX, spanY);
    }

    /** Finds the first free spanX x spanY area of the screen, row by row, into outXY. */
    public static boolean findNextAvailableCustomWidgetSpaceInScreen(ArrayList<ItemInfo> items, int[] outXY,
                                                                     long screenId, int spanX, int spanY) {
        // Requires getInstance(Context) to have run first, since the no-argument getInstance()
        // returns null before that.
        DeviceProfile grid = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile();
        final int xCount = (int) grid.numColumns;
        final int yCount = (int) grid.numRows;
        // Indexed [x][y], column first.
        boolean[][] occupied = new boolean[xCount][yCount];
        for (ItemInfo item : items) {
            if (item.container != LauncherSettings.Favorites.CONTAINER_DESKTOP || item.screenId != screenId) {
                continue;
            }
            // Cells outside the grid are clipped: an item at cellX 3 with spanX 2 on a 4-column
            // grid marks only column 3, and negative cells start at 0.
            for (int x = Math.max(0, item.cellX); x < item.cellX + item.spanX && x < xCount; x++) {
                for (int y = Math.max(0, item.cellY); y < item.cellY + item.spanY && y < yCount; y++) {
                    occupied[x][y] = true;
                }
            }
        }
        // A row-major scan from the top left, so the topmost row with a fitting area wins,
        // leftmost first. The bounds keep isAreaFree inside the array, and a span larger than the
        // grid finds nothing.
        for (int y = 0; y + spanY <= yCount; y++) {
            for (int x = 0; x + spanX <= xCount; x++) {
                if (isAreaFree(occupied, x, y, spanX, spanY)) {
                    outXY[0] = x;
                    outXY[1] = y;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The caller keeps the area inside the grid; a single occupied cell makes the result false.
     */
    private static boolean isAreaFree(boolean[][] occupied, int cellX, int cellY, int spanX, int spanY) {
        for (int x = cellX; x < cellX + spanX; x++) {
            for (int y = cellY; y < cellY + spanY; y++) {
                if (occupied[x][y]) return false;
            }
        }
        return true;
    }

    private static Pair<Long, int[]> findSpot(ArrayList<ItemInfo> items, ArrayList<Long> screens, int firstIndex,
                                              int spanX, int spanY) {
        // A negative first index counts as 0, and an index past the end of the list returns null.
        for (int i = Math.max(0, firstIndex); i < screens.size(); i++) {
            int[] xy = new int[2];
            // Each screen gets a new array, so the returned Pair has its own cell.
            if (findNextAvailableCustomWidgetSpaceInScreen(items, xy, screens.get(i), spanX, spanY)) {
                return new Pair<Long, int[]>(screens.get(i), xy);
            }
        }
        return null;
    }

    /** Widget providers and shortcut activities, sorted by label. */
    public static ArrayList<Object> getSortedWidgetsAndShortcuts(Context context) {
        PackageManager pm = context.getPackageManager();
        ArrayList<Object> widgetsAndShortcuts = new ArrayList<Object>();
        // The list mixes AppWidgetProviderInfo and ResolveInfo objects, and the comparator orders
        // both kinds together by name.
        widgetsAndShortcuts.addAll(AppWidgetManager.getInstance(context).getInstalledProviders());
        widgetsAndShortcuts.addAll(pm.queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0));
        Collections.sort(widgetsAndShortcuts, new AppComparator.WidgetAndShortcutNameComparator(pm));
        return widgetsAndShortcuts;
    }
}
