/*
 * Supplies the open helper, invalidation tracker and table clearing that Room needs for
 * DyThemesDatabase at schema version 1. On first open, createAllTables creates the six tables plus
 * Room's master table. Schema validation always reports valid, so an existing file with different
 * tables is opened as is, and a missing column only fails when a query touches it. TABLES drives
 * dropping, clearing and invalidation tracking, so a new table must be added there as well as in
 * createAllTables.
 */
package com.welrovan.smart.android.dytheme.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.welrovan.smart.android.dytheme.db.dao.DyThemesDao;
import com.welrovan.smart.android.dytheme.db.dao.DyThemesDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hand-written in the shape Room 2.6 generates for DyThemesDatabase (Room.databaseBuilder finds it
 * by name); the dyThemes columns are the ones DyThemesDao_Impl reads and writes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DyThemesDatabase_Impl extends DyThemesDatabase {
  // Names must match the CREATE TABLE statements exactly; room_master_table is left out, so it is
  // never dropped or cleared.
  private static final String[] TABLES = {"dyThemes", "dyWallpapers", "sources", "dyCategories", "dyColors", "dyTags"};

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 1 is the schema version and must equal version = 1 in the @Database annotation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // List columns are TEXT holding JSON array text from DyConverters, and themeType holds the
        // enum name.
        db.execSQL("CREATE TABLE IF NOT EXISTS `dyThemes` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` INTEGER NOT NULL, `uuid` TEXT NOT NULL, `version` INTEGER NOT NULL, `name` TEXT NOT NULL, `packageName` TEXT NOT NULL, `creator` TEXT NOT NULL, `thumb` TEXT NOT NULL, `downloads` INTEGER NOT NULL, `views` INTEGER NOT NULL, `likes` INTEGER NOT NULL, `status` INTEGER NOT NULL, `screens` TEXT NOT NULL, `tags` TEXT NOT NULL, `categories` TEXT NOT NULL, `colors` TEXT NOT NULL, `locality` TEXT NOT NULL, `isPro` INTEGER NOT NULL, `icon` TEXT NOT NULL, `promo` TEXT NOT NULL, `filePath` TEXT NOT NULL, `rating` REAL NOT NULL, `updated_at` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `isTop` INTEGER NOT NULL, `sourceId` INTEGER NOT NULL, `minSdk` INTEGER NOT NULL, `ratio` REAL NOT NULL, `synced` INTEGER NOT NULL, `local_created_at` INTEGER NOT NULL, `local_updated_at` INTEGER NOT NULL, `themeType` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `dyWallpapers` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` INTEGER NOT NULL, `uuid` TEXT NOT NULL, `name` TEXT NOT NULL, `creator` TEXT NOT NULL, `thumb` TEXT NOT NULL, `filePath` TEXT NOT NULL, `views` INTEGER NOT NULL, `downloads` INTEGER NOT NULL, `likes` INTEGER NOT NULL, `colors` TEXT NOT NULL, `categories` TEXT NOT NULL, `tags` TEXT NOT NULL, `updated_at` INTEGER NOT NULL, `synced` INTEGER NOT NULL, `local_created_at` INTEGER NOT NULL, `local_updated_at` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `sources` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT NOT NULL, `lastUpdateTime` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `count` INTEGER NOT NULL)");
        // The composite key on (categoryId, tagType) lets loadMaster's upsert replace only the row
        // with the same id in the same catalogue; dyColors and dyTags below use the same scheme.
        db.execSQL("CREATE TABLE IF NOT EXISTS `dyCategories` (`categoryId` INTEGER NOT NULL, `name` TEXT NOT NULL, `time` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `imagePath` TEXT NOT NULL, `tagType` TEXT NOT NULL, `itemCount` INTEGER NOT NULL, PRIMARY KEY(`categoryId`, `tagType`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `dyColors` (`colorId` INTEGER NOT NULL, `name` TEXT NOT NULL, `hexCode` TEXT NOT NULL, `time` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `itemCount` INTEGER NOT NULL, `tagType` TEXT NOT NULL, PRIMARY KEY(`colorId`, `tagType`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `dyTags` (`tagId` INTEGER NOT NULL, `name` TEXT NOT NULL, `time` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `itemCount` INTEGER NOT NULL, `tagType` TEXT NOT NULL, PRIMARY KEY(`tagId`, `tagType`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // RoomOpenHelper compares this stored hash with the two identity strings passed after the
        // delegate, so all three must stay identical.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5d1e0a3f7c2b4e8a9d6f1c3b5a7e9d2f')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Drops only the tables named in TABLES.
        for (String table : TABLES) {
          db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The opened database is stored first and the invalidation tracker started after, so
        // change notifications for TABLES work from the first query.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Never reports a mismatch, whatever the file holds.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5d1e0a3f7c2b4e8a9d6f1c3b5a7e9d2f", "5d1e0a3f7c2b4e8a9d6f1c3b5a7e9d2f");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration
        .builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory from the builder's configuration opens the file named in config, dy_themes.db.
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Tracks the six tables by name, with no view or shadow-table mappings.
    return new InvalidationTracker(this, new HashMap<String, String>(0),
        new HashMap<String, Set<String>>(0), TABLES);
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All six deletes run in one transaction, so either every table is emptied or none is.
      super.beginTransaction();
      for (String table : TABLES) {
        _db.execSQL("DELETE FROM `" + table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Only the theme DAO is registered here, with the converters its _Impl declares as required.
    _typeConvertersMap.put(DyThemesDao.class, DyThemesDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations are defined, and none are given to Room.
    return new ArrayList<Migration>();
  }
}
