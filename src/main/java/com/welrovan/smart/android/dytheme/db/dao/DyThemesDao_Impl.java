/*
 * Stores and loads DyThemeEntity rows in the dyThemes SQLite table through Room, and every
 * instance method takes a Kotlin Continuation so that callers use it as a suspending DAO. Writes
 * go through an insert-or-ignore adapter, an update-or-replace adapter, or one of two reusable SQL
 * statements, and every write runs inside a transaction that rolls back if a step throws. Reads
 * acquire a pooled RoomSQLiteQuery and bind its arguments on the calling side. They then run the
 * query in a Callable that walks the Cursor, rebuilds entities or small projection objects, and
 * closes the cursor and releases the query in a finally block. List-valued and enum-valued columns
 * pass through one shared DyConverters instance in both directions, so the text format it writes
 * must be the one it can read back. Most listing queries keep only rows with status = 1, which is
 * how disableBySource hides themes without deleting them.
 */
package com.welrovan.smart.android.dytheme.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.welrovan.smart.android.dytheme.db.DyConverters;
import com.welrovan.smart.android.dytheme.db.ThemeType;
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryData;
import com.welrovan.smart.android.dytheme.db.entity.DyColorData;
import com.welrovan.smart.android.dytheme.db.entity.DyRankData;
import com.welrovan.smart.android.dytheme.db.entity.DyTagData;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;
import com.welrovan.smart.android.dytheme.db.entity.DyThemePageIndex;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeSearchPageIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements DyThemesDao against a single RoomDatabase. Every field is final and assigned once in
 * the constructor. Per-call state lives only in the query or statement that each method acquires
 * and releases, so no result or cursor is kept between calls.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DyThemesDao_Impl implements DyThemesDao {
  // Database that every statement, query and transaction in this class runs against. The two
  // adapters and the two shared statements are built on this same instance, so their work joins
  // the transactions begun on it.
  private final RoomDatabase __db;

  // Holds the INSERT OR IGNORE statement and binds an entity's 32 columns into it. insertTheme,
  // insert and insertThemes all route through this one adapter, so a change to its SQL or its
  // binding order changes all three.
  private final EntityInsertionAdapter<DyThemeEntity> __insertionAdapterOfDyThemeEntity;

  // Holds the UPDATE OR REPLACE statement keyed on _id. Its handle method returns the number of
  // rows the statement changed, which is 0 when no stored row has the entity's id.
  private final EntityDeletionOrUpdateAdapter<DyThemeEntity> __updateAdapterOfDyThemeEntity;

  // Reusable compiled statement behind disableBySource. It is acquired for one call and must be
  // released afterwards so that the next call can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDisableBySource;

  // Reusable compiled statement behind deleteOfSource, with the same acquire and release
  // discipline as the disable statement above.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOfSource;

  // One converter object shared by every bind and read path in this class. saveList and
  // saveIntList turn lists into text when writing, and restoreList and restoreIntList turn that
  // text back into lists when reading. fromThemeType and toThemeType do the same for the theme
  // type, so both directions must keep one agreed format.
  private final DyConverters __dyConverters = new DyConverters();

  // Wires up the adapters and shared statements against the given database. The createQuery bodies
  // below supply SQL text that is compiled when a statement is first acquired, not here.
  public DyThemesDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Insertion adapter. Its bind method fills the 32 placeholders of the query below from one
    // entity, and the insert helpers reuse that statement for each entity passed to them.
    this.__insertionAdapterOfDyThemeEntity = new EntityInsertionAdapter<DyThemeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR IGNORE makes SQLite skip a row that would break a uniqueness or key constraint
        // instead of failing the call. nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns
        // the next row id for the key. For example, an entity with id 0 gets a new id, while an
        // entity with id 7 is stored as row 7, or silently skipped when row 7 already exists.
        return "INSERT OR IGNORE INTO `dyThemes` (`_id`,`serverId`,`uuid`,`version`,`name`,`packageName`,`creator`,`thumb`,`downloads`,`views`,`likes`,`status`,`screens`,`tags`,`categories`,`colors`,`locality`,`isPro`,`icon`,`promo`,`filePath`,`rating`,`updated_at`,`created_at`,`isTop`,`sourceId`,`minSdk`,`ratio`,`synced`,`local_created_at`,`local_updated_at`,`themeType`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DyThemeEntity entity) {
        // Positions 1 to 32 follow the column list in the SQL text one for one. Adding, removing
        // or reordering a column means changing both that text and these indexes, or values land
        // in the wrong column.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getServerId());
        // Plain text columns such as uuid, name and packageName are bound with bindString and no
        // null check. The entity must therefore supply non-null strings here. Only the converted
        // list columns can end up as SQL NULL.
        statement.bindString(3, entity.getUuid());
        statement.bindLong(4, entity.getVersion());
        statement.bindString(5, entity.getName());
        statement.bindString(6, entity.getPackageName());
        statement.bindString(7, entity.getCreator());
        statement.bindString(8, entity.getThumb());
        // Counters are stored as SQL integers and read back with getInt in the queries. The
        // listing queries sort by downloads ascending as their tie-breaker after updated_at.
        statement.bindLong(9, entity.getDownloads());
        statement.bindLong(10, entity.getViews());
        statement.bindLong(11, entity.getLikes());
        // status is the flag most queries filter on. Rows stored with any value other than 1 are
        // left out of the random, latest, paged and full listings, although the lookups by
        // package, uuid, server id and id list still return them.
        statement.bindLong(12, entity.getStatus());
        // The converter turns the screens list into one text value. When it returns null the
        // column is bound as SQL NULL, and the read paths check isNull before asking the converter
        // to restore it.
        final String _tmp = __dyConverters.saveList(entity.getScreens());
        if (_tmp == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, _tmp);
        }
        // tags, categories and colors are integer lists and go through saveIntList, while screens
        // and locality are string lists and use saveList. The two pairs must not be swapped, or
        // the stored text would be restored with the wrong element type.
        final String _tmp_1 = __dyConverters.saveIntList(entity.getTags());
        if (_tmp_1 == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _tmp_1);
        }
        final String _tmp_2 = __dyConverters.saveIntList(entity.getCategories());
        if (_tmp_2 == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, _tmp_2);
        }
        final String _tmp_3 = __dyConverters.saveIntList(entity.getColors());
        if (_tmp_3 == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, _tmp_3);
        }
        // locality is a string list like screens, so it uses saveList. A null result from the
        // converter again becomes SQL NULL in column 17.
        final String _tmp_4 = __dyConverters.saveList(entity.getLocality());
        if (_tmp_4 == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, _tmp_4);
        }
        // isPro and isTop are integer flags bound as longs. The read paths take them back with
        // getInt, so values outside the int range would not survive a round trip.
        statement.bindLong(18, entity.isPro());
        statement.bindString(19, entity.getIcon());
        statement.bindString(20, entity.getPromo());
        statement.bindString(21, entity.getFilePath());
        // rating and ratio are bound as doubles but read back with getFloat. A stored value
        // therefore loses precision beyond float range on the way out, for example 4.123456789
        // reads back close to 4.1234565.
        statement.bindDouble(22, entity.getRating());
        // updated_at drives the order of nearly every listing query and is what getLatestThemeTime
        // and getLastThemeTime aggregate over, so the unit used here must match the bounds passed
        // to getAllThemeIdsFrom.
        statement.bindLong(23, entity.getUpdatedAt());
        statement.bindLong(24, entity.getCreatedAt());
        statement.bindLong(25, entity.isTop());
        statement.bindLong(26, entity.getSourceId());
        statement.bindLong(27, entity.getMinSdk());
        statement.bindDouble(28, entity.getRatio());
        // synced is the flag that getLatestThemeTime filters on. Only rows stored with synced = 1
        // count toward its maximum updated_at.
        statement.bindLong(29, entity.getSynced());
        statement.bindLong(30, entity.getLocalCreatedAt());
        statement.bindLong(31, entity.getLocalUpdatedAt());
        // The theme type is stored as the text returned by fromThemeType, bound without a null
        // check. The PlayStore queries compare this column with the literal 'PlayStore', so they
        // match only rows whose stored text is exactly that string.
        statement.bindString(32, __dyConverters.fromThemeType(entity.getThemeType()));
      }
    };
    // Update adapter. It binds the same 32 values as the insertion adapter plus the entity id once
    // more for the WHERE clause.
    this.__updateAdapterOfDyThemeEntity = new EntityDeletionOrUpdateAdapter<DyThemeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // SET rewrites every column, not only the changed ones, so the whole entity must carry
        // current values. OR REPLACE means that if the new values clash with a unique constraint
        // held by another row, SQLite deletes that other row and the update goes ahead.
        return "UPDATE OR REPLACE `dyThemes` SET `_id` = ?,`serverId` = ?,`uuid` = ?,`version` = ?,`name` = ?,`packageName` = ?,`creator` = ?,`thumb` = ?,`downloads` = ?,`views` = ?,`likes` = ?,`status` = ?,`screens` = ?,`tags` = ?,`categories` = ?,`colors` = ?,`locality` = ?,`isPro` = ?,`icon` = ?,`promo` = ?,`filePath` = ?,`rating` = ?,`updated_at` = ?,`created_at` = ?,`isTop` = ?,`sourceId` = ?,`minSdk` = ?,`ratio` = ?,`synced` = ?,`local_created_at` = ?,`local_updated_at` = ?,`themeType` = ? WHERE `_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DyThemeEntity entity) {
        // Positions 1 to 32 match the insertion adapter's binding exactly. Keeping the two bind
        // methods in step matters, because a column added to one but not the other would be
        // written on insert and then dropped on update, or the reverse.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getServerId());
        statement.bindString(3, entity.getUuid());
        statement.bindLong(4, entity.getVersion());
        statement.bindString(5, entity.getName());
        statement.bindString(6, entity.getPackageName());
        statement.bindString(7, entity.getCreator());
        statement.bindString(8, entity.getThumb());
        statement.bindLong(9, entity.getDownloads());
        statement.bindLong(10, entity.getViews());
        statement.bindLong(11, entity.getLikes());
        statement.bindLong(12, entity.getStatus());
        // Same list conversion as on insert. Because the UPDATE sets every column, a list that the
        // converter maps to null clears the stored value instead of leaving the old text in place.
        final String _tmp = __dyConverters.saveList(entity.getScreens());
        if (_tmp == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, _tmp);
        }
        final String _tmp_1 = __dyConverters.saveIntList(entity.getTags());
        if (_tmp_1 == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _tmp_1);
        }
        final String _tmp_2 = __dyConverters.saveIntList(entity.getCategories());
        if (_tmp_2 == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, _tmp_2);
        }
        final String _tmp_3 = __dyConverters.saveIntList(entity.getColors());
        if (_tmp_3 == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, _tmp_3);
        }
        final String _tmp_4 = __dyConverters.saveList(entity.getLocality());
        if (_tmp_4 == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, _tmp_4);
        }
        statement.bindLong(18, entity.isPro());
        statement.bindString(19, entity.getIcon());
        statement.bindString(20, entity.getPromo());
        statement.bindString(21, entity.getFilePath());
        // Rating is again written as a double. It reads back as a float, so comparing an updated
        // entity with a freshly read one field by field can show a tiny difference here.
        statement.bindDouble(22, entity.getRating());
        statement.bindLong(23, entity.getUpdatedAt());
        statement.bindLong(24, entity.getCreatedAt());
        statement.bindLong(25, entity.isTop());
        statement.bindLong(26, entity.getSourceId());
        statement.bindLong(27, entity.getMinSdk());
        statement.bindDouble(28, entity.getRatio());
        statement.bindLong(29, entity.getSynced());
        statement.bindLong(30, entity.getLocalCreatedAt());
        statement.bindLong(31, entity.getLocalUpdatedAt());
        // Theme type text for the updated row. Changing an entity's type here moves it into or out
        // of the PlayStore-only queries and the source-wide disable and delete statements.
        statement.bindString(32, __dyConverters.fromThemeType(entity.getThemeType()));
        // Position 33 fills WHERE `_id` = ? with the same id bound at position 1, so the row keeps
        // its key. For example, an entity with id 15 produces SET _id = 15 ... WHERE _id = 15. An
        // entity whose id is not in the table changes no rows.
        statement.bindLong(33, entity.getId());
      }
    };
    // Shared statement for disableBySource. It is compiled once on first use and then reused,
    // which avoids re-parsing the SQL on every call.
    this.__preparedStmtOfDisableBySource = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sets status to 0 for rows of the given sourceId whose stored themeType text is exactly
        // 'PlayStore'. Rows of other types from the same source keep their status. The extra
        // newlines and spaces in the text do not affect how SQLite parses it.
        final String _query = "\n"
                + "        UPDATE dyThemes \n"
                + "        SET status = 0 \n"
                + "        WHERE sourceId = ? AND themeType = 'PlayStore'\n"
                + "    ";
        return _query;
      }
    };
    // Shared statement for deleteOfSource, reused across calls in the same way as the disable
    // statement.
    this.__preparedStmtOfDeleteOfSource = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes the matching PlayStore rows outright, unlike the disable statement, which keeps
        // them with status 0. A deleted row can no longer be found by package, uuid or server id.
        final String _query = "DELETE FROM dyThemes WHERE sourceId=? AND themeType = 'PlayStore'";
        return _query;
      }
    };
  }

  // Inserts one entity and completes with the row id that SQLite assigned, or -1 when OR IGNORE
  // skipped the row because of a conflict. Callers can use -1 to detect an existing theme.
  @Override
  public Object insertTheme(final DyThemeEntity entity,
      final Continuation<? super Long> $completion) {
    // The second argument true makes Room run the Callable as a write, on its transaction
    // dispatcher rather than on the caller's thread. The Continuation receives the Callable's
    // return value or its exception.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // The explicit transaction wraps the single insert so that the same begin, mark-successful
        // and end pattern is used for batches and single rows alike.
        __db.beginTransaction();
        try {
          // insertAndReturnId executes the insert with this entity's values bound. For example,
          // inserting an entity with id 0 into a table whose highest id is 41 yields 42.
          Long _result = __insertionAdapterOfDyThemeEntity.insertAndReturnId(entity);
          // Marking success must come after the insert and before endTransaction. If the insert
          // throws, this line is skipped and endTransaction rolls the change back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // endTransaction sits in finally so that the transaction is closed on both the success
          // path and the exception path. Leaving it open would block later writes on this
          // database.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts a whole list in one transaction and completes with Unit. The row ids are not returned,
  // so callers that need them must look the rows up afterwards.
  @Override
  public Object insertThemes(final List<DyThemeEntity> entities,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Each entity is bound and executed in turn on the same statement. Conflicting entities
          // are skipped by OR IGNORE while the rest go in, but an exception on any element rolls
          // back the entire batch. An empty list commits a transaction that changes nothing.
          __insertionAdapterOfDyThemeEntity.insert(entities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Same behaviour as insertTheme: one row inserted with OR IGNORE, completing with the new row id
  // or -1 when it was skipped.
  @Override
  public Object insert(final DyThemeEntity theme, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns the id as a boxed Long. The -1 sentinel for an ignored row comes through
          // unchanged.
          Long _result = __insertionAdapterOfDyThemeEntity.insertAndReturnId(theme);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Updates one row by _id and completes with the number of rows changed. A result of 0 means no
  // stored row had that id, so nothing was written.
  @Override
  public Object update(final DyThemeEntity theme, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the entity into the UPDATE OR REPLACE statement and executes it once.
          // Under OR REPLACE, a deleted conflicting row is not included in this count.
          int _total = __updateAdapterOfDyThemeEntity.handle(theme);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Same update as update(), but the changed-row count is dropped and the call completes with
  // Unit. Callers therefore cannot tell a missing row from a successful write.
  @Override
  public Object updateTheme(final DyThemeEntity entity, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfDyThemeEntity.handle(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Delegates to the default body declared on DyThemesDao and runs it inside
  // RoomDatabaseKt.withTransaction. Every DAO call made by that body then commits or rolls back
  // together.
  @Override
  public Object insertOrUpdate(final DyThemeEntity theme,
      final Continuation<? super DyThemeEntity> $completion) {
    // The lambda receives the transaction's own Continuation and passes this instance as the
    // receiver. The default body's calls therefore come back through this class's methods and join
    // the open transaction.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> DyThemesDao.DefaultImpls.insertOrUpdate(DyThemesDao_Impl.this, theme, __cont), $completion);
  }

  // Like insertOrUpdate, runs the interface's default upsert body in one transaction. The meaning
  // of the two integers in the returned Pair is set by that default body.
  @Override
  public Object upsert(final DyThemeEntity entity,
      final Continuation<? super Pair<Integer, Integer>> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> DyThemesDao.DefaultImpls.upsert(DyThemesDao_Impl.this, entity, __cont), $completion);
  }

  // Hides every PlayStore theme of one source by setting its status to 0, and completes with the
  // number of rows changed. The listing queries then skip those rows, while the lookups by
  // package, uuid and server id still return them.
  @Override
  public Object disableBySource(final int sourceId, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // acquire hands out the cached compiled statement, or a fresh one when the cached
        // statement is already in use. The sourceId is bound before the transaction starts.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDisableBySource.acquire();
        int _argIndex = 1;
        // Only one placeholder exists, so the source id always goes to index 1.
        _stmt.bindLong(_argIndex, sourceId);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of rows the UPDATE matched, including rows
            // whose status was already 0. For example, three PlayStore rows of source 5, one
            // already disabled, still give 3.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The release sits in the outer finally, after the transaction has ended, so that the
          // statement is handed back even when the update throws. Otherwise the next call would
          // have to build a new statement.
          __preparedStmtOfDisableBySource.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every PlayStore row of the given source and completes with the number of rows removed,
  // which is 0 when the source has none.
  @Override
  public Object deleteOfSource(final int sourceId, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOfSource.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, sourceId);
        try {
          __db.beginTransaction();
          try {
            // The count reflects only rows whose themeType text was 'PlayStore'. Rows of other
            // types from the same source stay in the table.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returns the shared statement for the next caller once the transaction has been closed.
          __preparedStmtOfDeleteOfSource.release(_stmt);
        }
      }
    }, $completion);
  }

  // Completes with up to ten active themes in random order, each rebuilt into a full
  // DyThemeEntity.
  @Override
  public Object getRandomThemes(final Continuation<? super List<DyThemeEntity>> $completion) {
    // ORDER BY RANDOM() shuffles every row with status 1 before LIMIT takes ten, so the work grows
    // with the table. With four active rows the list has four entries. With none it is empty.
    final String _sql = "SELECT * from dyThemes WHERE status = 1 ORDER BY RANDOM() LIMIT 10";
    // Takes a query object from Room's shared pool sized for zero arguments. It must be released
    // exactly once, which the finally block in call does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The cancellation signal is handed to CoroutinesRoom.execute so that cancelling the calling
    // coroutine can cancel the pending work.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false marks this as a plain read. Room runs it on its query dispatcher without opening a
    // transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyThemeEntity>>() {
      @Override
      @NonNull
      public List<DyThemeEntity> call() throws Exception {
        // Runs the query and returns a cursor positioned before the first row. The two trailing
        // arguments ask for no cursor copy and pass no signal to the cursor itself.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once before the loop rather than on each row.
          // getColumnIndexOrThrow throws when a name is missing, so a renamed column fails here
          // instead of silently yielding default values.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
          final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
          final int _cursorIndexOfDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "downloads");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
          final int _cursorIndexOfColors = CursorUtil.getColumnIndexOrThrow(_cursor, "colors");
          final int _cursorIndexOfLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "locality");
          final int _cursorIndexOfIsPro = CursorUtil.getColumnIndexOrThrow(_cursor, "isPro");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfPromo = CursorUtil.getColumnIndexOrThrow(_cursor, "promo");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "isTop");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfMinSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "minSdk");
          final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfLocalCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_created_at");
          final int _cursorIndexOfLocalUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_updated_at");
          final int _cursorIndexOfThemeType = CursorUtil.getColumnIndexOrThrow(_cursor, "themeType");
          // The list is sized to the cursor's row count up front, so adding rows in the loop does
          // not trigger a resize.
          final List<DyThemeEntity> _result = new ArrayList<DyThemeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyThemeEntity _item;
            final int _tmpId;
            // _id is read with getInt, matching the int the entity constructor takes. Ids above
            // the int range would be truncated.
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpCreator;
            _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
            final String _tmpThumb;
            _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
            final int _tmpDownloads;
            _tmpDownloads = _cursor.getInt(_cursorIndexOfDownloads);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            final int _tmpLikes;
            _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final List<String> _tmpScreens;
            final String _tmp;
            // The isNull check sends a real null, not an empty string, to the converter.
            // restoreList then decides what a missing screens value becomes in the entity.
            if (_cursor.isNull(_cursorIndexOfScreens)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfScreens);
            }
            _tmpScreens = __dyConverters.restoreList(_tmp);
            final List<Integer> _tmpTags;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTags);
            }
            _tmpTags = __dyConverters.restoreIntList(_tmp_1);
            final List<Integer> _tmpCategories;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCategories)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCategories);
            }
            _tmpCategories = __dyConverters.restoreIntList(_tmp_2);
            final List<Integer> _tmpColors;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfColors)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfColors);
            }
            _tmpColors = __dyConverters.restoreIntList(_tmp_3);
            final List<String> _tmpLocality;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfLocality)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfLocality);
            }
            _tmpLocality = __dyConverters.restoreList(_tmp_4);
            final int _tmpIsPro;
            _tmpIsPro = _cursor.getInt(_cursorIndexOfIsPro);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpPromo;
            _tmpPromo = _cursor.getString(_cursorIndexOfPromo);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            // rating was written as a double and is read back as a float here, narrowing its
            // precision.
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpIsTop;
            _tmpIsTop = _cursor.getInt(_cursorIndexOfIsTop);
            final int _tmpSourceId;
            _tmpSourceId = _cursor.getInt(_cursorIndexOfSourceId);
            final int _tmpMinSdk;
            _tmpMinSdk = _cursor.getInt(_cursorIndexOfMinSdk);
            final float _tmpRatio;
            _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpLocalCreatedAt;
            _tmpLocalCreatedAt = _cursor.getLong(_cursorIndexOfLocalCreatedAt);
            final long _tmpLocalUpdatedAt;
            _tmpLocalUpdatedAt = _cursor.getLong(_cursorIndexOfLocalUpdatedAt);
            final ThemeType _tmpThemeType;
            final String _tmp_5;
            // themeType is read without an isNull check. A NULL column reaches toThemeType as a
            // null string, and the converter decides the result.
            _tmp_5 = _cursor.getString(_cursorIndexOfThemeType);
            _tmpThemeType = __dyConverters.toThemeType(_tmp_5);
            // Arguments follow the DyThemeEntity constructor's parameter order, which differs from
            // the cursor's column order only by name. Reordering the constructor requires changing
            // this call in every full-entity query.
            _item = new DyThemeEntity(_tmpId,_tmpServerId,_tmpUuid,_tmpVersion,_tmpName,_tmpPackageName,_tmpCreator,_tmpThumb,_tmpDownloads,_tmpViews,_tmpLikes,_tmpStatus,_tmpScreens,_tmpTags,_tmpCategories,_tmpColors,_tmpLocality,_tmpIsPro,_tmpIcon,_tmpPromo,_tmpFilePath,_tmpRating,_tmpUpdatedAt,_tmpCreatedAt,_tmpIsTop,_tmpSourceId,_tmpMinSdk,_tmpRatio,_tmpSynced,_tmpLocalCreatedAt,_tmpLocalUpdatedAt,_tmpThemeType);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed before the query goes back to the pool. The query object must not
          // be touched after release, because another caller may already be reusing it.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Completes with every active theme as a full entity, newest first. No limit applies, so the
  // list grows with the table.
  @Override
  public Object getAllThemes(final Continuation<? super List<DyThemeEntity>> $completion) {
    // Rows are sorted by updated_at newest first. Ties are broken by downloads ascending, so two
    // rows updated at the same moment with 50 and 200 downloads come out in that order.
    final String _sql = "SELECT * from dyThemes WHERE status = 1 ORDER BY updated_at DESC, downloads ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyThemeEntity>>() {
      @Override
      @NonNull
      public List<DyThemeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
          final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
          final int _cursorIndexOfDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "downloads");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
          final int _cursorIndexOfColors = CursorUtil.getColumnIndexOrThrow(_cursor, "colors");
          final int _cursorIndexOfLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "locality");
          final int _cursorIndexOfIsPro = CursorUtil.getColumnIndexOrThrow(_cursor, "isPro");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfPromo = CursorUtil.getColumnIndexOrThrow(_cursor, "promo");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "isTop");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfMinSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "minSdk");
          final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfLocalCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_created_at");
          final int _cursorIndexOfLocalUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_updated_at");
          final int _cursorIndexOfThemeType = CursorUtil.getColumnIndexOrThrow(_cursor, "themeType");
          // Same pre-sized list and row loop as the random query. Only the SQL and the resulting
          // order differ.
          final List<DyThemeEntity> _result = new ArrayList<DyThemeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyThemeEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpCreator;
            _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
            final String _tmpThumb;
            _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
            final int _tmpDownloads;
            _tmpDownloads = _cursor.getInt(_cursorIndexOfDownloads);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            final int _tmpLikes;
            _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final List<String> _tmpScreens;
            final String _tmp;
            // Same null handling for screens: a NULL column is passed to restoreList as null
            // rather than read as text.
            if (_cursor.isNull(_cursorIndexOfScreens)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfScreens);
            }
            _tmpScreens = __dyConverters.restoreList(_tmp);
            final List<Integer> _tmpTags;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTags);
            }
            _tmpTags = __dyConverters.restoreIntList(_tmp_1);
            final List<Integer> _tmpCategories;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCategories)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCategories);
            }
            _tmpCategories = __dyConverters.restoreIntList(_tmp_2);
            final List<Integer> _tmpColors;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfColors)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfColors);
            }
            _tmpColors = __dyConverters.restoreIntList(_tmp_3);
            final List<String> _tmpLocality;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfLocality)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfLocality);
            }
            _tmpLocality = __dyConverters.restoreList(_tmp_4);
            final int _tmpIsPro;
            _tmpIsPro = _cursor.getInt(_cursorIndexOfIsPro);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpPromo;
            _tmpPromo = _cursor.getString(_cursorIndexOfPromo);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpIsTop;
            _tmpIsTop = _cursor.getInt(_cursorIndexOfIsTop);
            final int _tmpSourceId;
            _tmpSourceId = _cursor.getInt(_cursorIndexOfSourceId);
            final int _tmpMinSdk;
            _tmpMinSdk = _cursor.getInt(_cursorIndexOfMinSdk);
            final float _tmpRatio;
            _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpLocalCreatedAt;
            _tmpLocalCreatedAt = _cursor.getLong(_cursorIndexOfLocalCreatedAt);
            final long _tmpLocalUpdatedAt;
            _tmpLocalUpdatedAt = _cursor.getLong(_cursorIndexOfLocalUpdatedAt);
            final ThemeType _tmpThemeType;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfThemeType);
            _tmpThemeType = __dyConverters.toThemeType(_tmp_5);
            // Each row becomes a fresh DyThemeEntity. The list holds no references to the cursor
            // once it is closed below.
            _item = new DyThemeEntity(_tmpId,_tmpServerId,_tmpUuid,_tmpVersion,_tmpName,_tmpPackageName,_tmpCreator,_tmpThumb,_tmpDownloads,_tmpViews,_tmpLikes,_tmpStatus,_tmpScreens,_tmpTags,_tmpCategories,_tmpColors,_tmpLocality,_tmpIsPro,_tmpIcon,_tmpPromo,_tmpFilePath,_tmpRating,_tmpUpdatedAt,_tmpCreatedAt,_tmpIsTop,_tmpSourceId,_tmpMinSdk,_tmpRatio,_tmpSynced,_tmpLocalCreatedAt,_tmpLocalUpdatedAt,_tmpThemeType);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally also runs when a converter throws in the middle of the loop, so a
          // bad row never leaves the cursor open.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Completes with one page of active PlayStore themes as full entities, ordered newest first.
  @Override
  public Object getAllPlayThemes(final int limit, final int offset,
      final Continuation<? super List<DyThemeEntity>> $completion) {
    // LIMIT picks the page size and OFFSET the number of rows to skip. For example, limit 20 and
    // offset 40 return the 41st to 60th matching rows. A negative limit makes SQLite return all
    // remaining rows.
    final String _sql = "SELECT * from dyThemes WHERE status = 1 AND themeType ='PlayStore' ORDER BY updated_at DESC, downloads ASC LIMIT ? OFFSET ?";
    // Acquired with room for the two bound arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Arguments are bound here on the caller's thread, before the Callable runs, so the query
    // already carries both values when it is executed.
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyThemeEntity>>() {
      @Override
      @NonNull
      public List<DyThemeEntity> call() throws Exception {
        // The query reads the same full column set as the other entity queries. The filter adds
        // the PlayStore type check to the status check.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
          final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
          final int _cursorIndexOfDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "downloads");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
          final int _cursorIndexOfColors = CursorUtil.getColumnIndexOrThrow(_cursor, "colors");
          final int _cursorIndexOfLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "locality");
          final int _cursorIndexOfIsPro = CursorUtil.getColumnIndexOrThrow(_cursor, "isPro");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfPromo = CursorUtil.getColumnIndexOrThrow(_cursor, "promo");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "isTop");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfMinSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "minSdk");
          final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfLocalCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_created_at");
          final int _cursorIndexOfLocalUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_updated_at");
          final int _cursorIndexOfThemeType = CursorUtil.getColumnIndexOrThrow(_cursor, "themeType");
          // Capacity is set to the page's row count, which is at most the requested limit.
          final List<DyThemeEntity> _result = new ArrayList<DyThemeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyThemeEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpCreator;
            _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
            final String _tmpThumb;
            _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
            final int _tmpDownloads;
            _tmpDownloads = _cursor.getInt(_cursorIndexOfDownloads);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            final int _tmpLikes;
            _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final List<String> _tmpScreens;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfScreens)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfScreens);
            }
            _tmpScreens = __dyConverters.restoreList(_tmp);
            final List<Integer> _tmpTags;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTags);
            }
            _tmpTags = __dyConverters.restoreIntList(_tmp_1);
            final List<Integer> _tmpCategories;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCategories)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCategories);
            }
            _tmpCategories = __dyConverters.restoreIntList(_tmp_2);
            final List<Integer> _tmpColors;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfColors)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfColors);
            }
            _tmpColors = __dyConverters.restoreIntList(_tmp_3);
            final List<String> _tmpLocality;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfLocality)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfLocality);
            }
            _tmpLocality = __dyConverters.restoreList(_tmp_4);
            final int _tmpIsPro;
            _tmpIsPro = _cursor.getInt(_cursorIndexOfIsPro);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpPromo;
            _tmpPromo = _cursor.getString(_cursorIndexOfPromo);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpIsTop;
            _tmpIsTop = _cursor.getInt(_cursorIndexOfIsTop);
            final int _tmpSourceId;
            _tmpSourceId = _cursor.getInt(_cursorIndexOfSourceId);
            final int _tmpMinSdk;
            _tmpMinSdk = _cursor.getInt(_cursorIndexOfMinSdk);
            final float _tmpRatio;
            _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpLocalCreatedAt;
            _tmpLocalCreatedAt = _cursor.getLong(_cursorIndexOfLocalCreatedAt);
            final long _tmpLocalUpdatedAt;
            _tmpLocalUpdatedAt = _cursor.getLong(_cursorIndexOfLocalUpdatedAt);
            final ThemeType _tmpThemeType;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfThemeType);
            _tmpThemeType = __dyConverters.toThemeType(_tmp_5);
            // The entity is built from the same 32 values, in the same order, as in the other
            // full-row reads.
            _item = new DyThemeEntity(_tmpId,_tmpServerId,_tmpUuid,_tmpVersion,_tmpName,_tmpPackageName,_tmpCreator,_tmpThumb,_tmpDownloads,_tmpViews,_tmpLikes,_tmpStatus,_tmpScreens,_tmpTags,_tmpCategories,_tmpColors,_tmpLocality,_tmpIsPro,_tmpIcon,_tmpPromo,_tmpFilePath,_tmpRating,_tmpUpdatedAt,_tmpCreatedAt,_tmpIsTop,_tmpSourceId,_tmpMinSdk,_tmpRatio,_tmpSynced,_tmpLocalCreatedAt,_tmpLocalUpdatedAt,_tmpThemeType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Completes with every active PlayStore theme from one source as full entities. Rows that
  // disableBySource touched are excluded, since their status is now 0.
  @Override
  public Object getAllPlayThemesBySource(final int sourceId,
      final Continuation<? super List<DyThemeEntity>> $completion) {
    // The source filter is an exact integer match. No paging applies, so every matching row is
    // loaded at once.
    final String _sql = "SELECT * from dyThemes WHERE status = 1 AND themeType ='PlayStore' AND sourceId=? ORDER BY updated_at DESC, downloads ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // sourceId is the single argument, at index 1.
    _statement.bindLong(_argIndex, sourceId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyThemeEntity>>() {
      @Override
      @NonNull
      public List<DyThemeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
          final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
          final int _cursorIndexOfDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "downloads");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
          final int _cursorIndexOfColors = CursorUtil.getColumnIndexOrThrow(_cursor, "colors");
          final int _cursorIndexOfLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "locality");
          final int _cursorIndexOfIsPro = CursorUtil.getColumnIndexOrThrow(_cursor, "isPro");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfPromo = CursorUtil.getColumnIndexOrThrow(_cursor, "promo");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "isTop");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfMinSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "minSdk");
          final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfLocalCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_created_at");
          final int _cursorIndexOfLocalUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_updated_at");
          final int _cursorIndexOfThemeType = CursorUtil.getColumnIndexOrThrow(_cursor, "themeType");
          final List<DyThemeEntity> _result = new ArrayList<DyThemeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyThemeEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpCreator;
            _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
            final String _tmpThumb;
            _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
            final int _tmpDownloads;
            _tmpDownloads = _cursor.getInt(_cursorIndexOfDownloads);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            final int _tmpLikes;
            _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final List<String> _tmpScreens;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfScreens)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfScreens);
            }
            _tmpScreens = __dyConverters.restoreList(_tmp);
            final List<Integer> _tmpTags;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTags);
            }
            _tmpTags = __dyConverters.restoreIntList(_tmp_1);
            final List<Integer> _tmpCategories;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCategories)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCategories);
            }
            _tmpCategories = __dyConverters.restoreIntList(_tmp_2);
            final List<Integer> _tmpColors;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfColors)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfColors);
            }
            _tmpColors = __dyConverters.restoreIntList(_tmp_3);
            final List<String> _tmpLocality;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfLocality)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfLocality);
            }
            _tmpLocality = __dyConverters.restoreList(_tmp_4);
            final int _tmpIsPro;
            _tmpIsPro = _cursor.getInt(_cursorIndexOfIsPro);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpPromo;
            _tmpPromo = _cursor.getString(_cursorIndexOfPromo);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpIsTop;
            _tmpIsTop = _cursor.getInt(_cursorIndexOfIsTop);
            final int _tmpSourceId;
            _tmpSourceId = _cursor.getInt(_cursorIndexOfSourceId);
            final int _tmpMinSdk;
            _tmpMinSdk = _cursor.getInt(_cursorIndexOfMinSdk);
            final float _tmpRatio;
            _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpLocalCreatedAt;
            _tmpLocalCreatedAt = _cursor.getLong(_cursorIndexOfLocalCreatedAt);
            final long _tmpLocalUpdatedAt;
            _tmpLocalUpdatedAt = _cursor.getLong(_cursorIndexOfLocalUpdatedAt);
            final ThemeType _tmpThemeType;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfThemeType);
            _tmpThemeType = __dyConverters.toThemeType(_tmp_5);
            _item = new DyThemeEntity(_tmpId,_tmpServerId,_tmpUuid,_tmpVersion,_tmpName,_tmpPackageName,_tmpCreator,_tmpThumb,_tmpDownloads,_tmpViews,_tmpLikes,_tmpStatus,_tmpScreens,_tmpTags,_tmpCategories,_tmpColors,_tmpLocality,_tmpIsPro,_tmpIcon,_tmpPromo,_tmpFilePath,_tmpRating,_tmpUpdatedAt,_tmpCreatedAt,_tmpIsTop,_tmpSourceId,_tmpMinSdk,_tmpRatio,_tmpSynced,_tmpLocalCreatedAt,_tmpLocalUpdatedAt,_tmpThemeType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up a theme by package name regardless of status or type, and completes with null when no
  // row matches.
  @Override
  public Object getTheme(final String packageName,
      final Continuation<? super DyThemeEntity> $completion) {
    // There is no status filter, so a theme hidden by disableBySource is still returned. There is
    // no ORDER BY either, so if several rows share a package name, the one returned is whichever
    // SQLite yields first.
    final String _sql = "SELECT * from dyThemes WHERE packageName = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // bindString is called without a null check. A null package name is not a value this lookup
    // can bind.
    _statement.bindString(_argIndex, packageName);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DyThemeEntity>() {
      @Override
      @Nullable
      public DyThemeEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
          final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
          final int _cursorIndexOfDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "downloads");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
          final int _cursorIndexOfColors = CursorUtil.getColumnIndexOrThrow(_cursor, "colors");
          final int _cursorIndexOfLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "locality");
          final int _cursorIndexOfIsPro = CursorUtil.getColumnIndexOrThrow(_cursor, "isPro");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfPromo = CursorUtil.getColumnIndexOrThrow(_cursor, "promo");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "isTop");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfMinSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "minSdk");
          final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfLocalCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_created_at");
          final int _cursorIndexOfLocalUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_updated_at");
          final int _cursorIndexOfThemeType = CursorUtil.getColumnIndexOrThrow(_cursor, "themeType");
          final DyThemeEntity _result;
          // moveToFirst is false for an empty result, which leads to the null branch. Only the
          // first row is read, even when more rows match.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpCreator;
            _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
            final String _tmpThumb;
            _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
            final int _tmpDownloads;
            _tmpDownloads = _cursor.getInt(_cursorIndexOfDownloads);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            final int _tmpLikes;
            _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final List<String> _tmpScreens;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfScreens)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfScreens);
            }
            _tmpScreens = __dyConverters.restoreList(_tmp);
            final List<Integer> _tmpTags;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTags);
            }
            _tmpTags = __dyConverters.restoreIntList(_tmp_1);
            final List<Integer> _tmpCategories;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCategories)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCategories);
            }
            _tmpCategories = __dyConverters.restoreIntList(_tmp_2);
            final List<Integer> _tmpColors;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfColors)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfColors);
            }
            _tmpColors = __dyConverters.restoreIntList(_tmp_3);
            final List<String> _tmpLocality;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfLocality)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfLocality);
            }
            _tmpLocality = __dyConverters.restoreList(_tmp_4);
            final int _tmpIsPro;
            _tmpIsPro = _cursor.getInt(_cursorIndexOfIsPro);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpPromo;
            _tmpPromo = _cursor.getString(_cursorIndexOfPromo);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpIsTop;
            _tmpIsTop = _cursor.getInt(_cursorIndexOfIsTop);
            final int _tmpSourceId;
            _tmpSourceId = _cursor.getInt(_cursorIndexOfSourceId);
            final int _tmpMinSdk;
            _tmpMinSdk = _cursor.getInt(_cursorIndexOfMinSdk);
            final float _tmpRatio;
            _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpLocalCreatedAt;
            _tmpLocalCreatedAt = _cursor.getLong(_cursorIndexOfLocalCreatedAt);
            final long _tmpLocalUpdatedAt;
            _tmpLocalUpdatedAt = _cursor.getLong(_cursorIndexOfLocalUpdatedAt);
            final ThemeType _tmpThemeType;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfThemeType);
            _tmpThemeType = __dyConverters.toThemeType(_tmp_5);
            _result = new DyThemeEntity(_tmpId,_tmpServerId,_tmpUuid,_tmpVersion,_tmpName,_tmpPackageName,_tmpCreator,_tmpThumb,_tmpDownloads,_tmpViews,_tmpLikes,_tmpStatus,_tmpScreens,_tmpTags,_tmpCategories,_tmpColors,_tmpLocality,_tmpIsPro,_tmpIcon,_tmpPromo,_tmpFilePath,_tmpRating,_tmpUpdatedAt,_tmpCreatedAt,_tmpIsTop,_tmpSourceId,_tmpMinSdk,_tmpRatio,_tmpSynced,_tmpLocalCreatedAt,_tmpLocalUpdatedAt,_tmpThemeType);
          } else {
            // No matching row gives null, which is why this Callable is annotated Nullable and the
            // Kotlin side sees a nullable entity.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Completes with only the _id of the theme that has the given package name, or null when none
  // matches. Status and type are not checked.
  @Override
  public Object getThemeIdByPackage(final String packageName,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT _id from dyThemes WHERE packageName = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, packageName);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // Null comes back both when no row matches and when the first matching _id is itself
          // NULL. The && stops the isNull check from running on an empty cursor.
          if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
            _result = _cursor.getInt(0);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Maps a server id to the local _id. It completes with null when no row carries that serverId.
  @Override
  public Object getThemeIdByServerId(final int id, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT _id from dyThemes WHERE serverId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The server id is bound as a long at the single placeholder.
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // As with the package lookup, only the first matching row is used when several rows
          // share a serverId.
          if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
            _result = _cursor.getInt(0);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Loads the full theme whose uuid equals the argument exactly, whatever its status or type, or
  // null when there is none.
  @Override
  public Object getThemeByUUID(final String uuid,
      final Continuation<? super DyThemeEntity> $completion) {
    final String _sql = "SELECT * from dyThemes WHERE uuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, uuid);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DyThemeEntity>() {
      @Override
      @Nullable
      public DyThemeEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
          final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
          final int _cursorIndexOfDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "downloads");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
          final int _cursorIndexOfColors = CursorUtil.getColumnIndexOrThrow(_cursor, "colors");
          final int _cursorIndexOfLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "locality");
          final int _cursorIndexOfIsPro = CursorUtil.getColumnIndexOrThrow(_cursor, "isPro");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfPromo = CursorUtil.getColumnIndexOrThrow(_cursor, "promo");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "isTop");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfMinSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "minSdk");
          final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfLocalCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_created_at");
          final int _cursorIndexOfLocalUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_updated_at");
          final int _cursorIndexOfThemeType = CursorUtil.getColumnIndexOrThrow(_cursor, "themeType");
          final DyThemeEntity _result;
          // One row at most is read. Duplicate uuids would be resolved by SQLite's row order,
          // since the query has no ORDER BY.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpCreator;
            _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
            final String _tmpThumb;
            _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
            final int _tmpDownloads;
            _tmpDownloads = _cursor.getInt(_cursorIndexOfDownloads);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            final int _tmpLikes;
            _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final List<String> _tmpScreens;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfScreens)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfScreens);
            }
            _tmpScreens = __dyConverters.restoreList(_tmp);
            final List<Integer> _tmpTags;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTags);
            }
            _tmpTags = __dyConverters.restoreIntList(_tmp_1);
            final List<Integer> _tmpCategories;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCategories)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCategories);
            }
            _tmpCategories = __dyConverters.restoreIntList(_tmp_2);
            final List<Integer> _tmpColors;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfColors)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfColors);
            }
            _tmpColors = __dyConverters.restoreIntList(_tmp_3);
            final List<String> _tmpLocality;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfLocality)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfLocality);
            }
            _tmpLocality = __dyConverters.restoreList(_tmp_4);
            final int _tmpIsPro;
            _tmpIsPro = _cursor.getInt(_cursorIndexOfIsPro);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpPromo;
            _tmpPromo = _cursor.getString(_cursorIndexOfPromo);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpIsTop;
            _tmpIsTop = _cursor.getInt(_cursorIndexOfIsTop);
            final int _tmpSourceId;
            _tmpSourceId = _cursor.getInt(_cursorIndexOfSourceId);
            final int _tmpMinSdk;
            _tmpMinSdk = _cursor.getInt(_cursorIndexOfMinSdk);
            final float _tmpRatio;
            _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpLocalCreatedAt;
            _tmpLocalCreatedAt = _cursor.getLong(_cursorIndexOfLocalCreatedAt);
            final long _tmpLocalUpdatedAt;
            _tmpLocalUpdatedAt = _cursor.getLong(_cursorIndexOfLocalUpdatedAt);
            final ThemeType _tmpThemeType;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfThemeType);
            _tmpThemeType = __dyConverters.toThemeType(_tmp_5);
            _result = new DyThemeEntity(_tmpId,_tmpServerId,_tmpUuid,_tmpVersion,_tmpName,_tmpPackageName,_tmpCreator,_tmpThumb,_tmpDownloads,_tmpViews,_tmpLikes,_tmpStatus,_tmpScreens,_tmpTags,_tmpCategories,_tmpColors,_tmpLocality,_tmpIsPro,_tmpIcon,_tmpPromo,_tmpFilePath,_tmpRating,_tmpUpdatedAt,_tmpCreatedAt,_tmpIsTop,_tmpSourceId,_tmpMinSdk,_tmpRatio,_tmpSynced,_tmpLocalCreatedAt,_tmpLocalUpdatedAt,_tmpThemeType);
          } else {
            // A missing uuid yields null rather than an exception.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Completes with the smallest updated_at in the whole table, across every status and type.
  @Override
  public Object getLastThemeTime(final Continuation<? super Long> $completion) {
    // Ascending order with LIMIT 1 picks the oldest update time. For example, stored times 300,
    // 100 and 200 give 100.
    final String _sql = "SELECT updated_at from dyThemes ORDER BY updated_at ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @Nullable
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          // An empty table gives no row, and a NULL smallest value also gives null. Only a real
          // number is returned as a Long.
          if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
            _result = _cursor.getLong(0);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Completes with every _id in the table in ascending order, including rows with status 0.
  @Override
  public Object getThemeIndexes(final Continuation<? super List<Integer>> $completion) {
    // No status filter and no limit are applied, so the list has exactly one entry per stored row.
    final String _sql = "SELECT _id FROM dyThemes ORDER BY _id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Integer>>() {
      @Override
      @NonNull
      public List<Integer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final int _item;
            // _id is read from column 0, which is the only column selected.
            _item = _cursor.getInt(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Completes with the number of rows in the table, counting every status and type.
  @Override
  public Object getThemeCount(final Continuation<? super Integer> $completion) {
    // count(_id) skips NULL ids. It otherwise counts every row, including disabled ones.
    final String _sql = "SELECT count(_id) FROM dyThemes";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _result;
          // An aggregate query without GROUP BY yields exactly one row, so the 0 fallback is
          // reached only when the cursor has no rows at all.
          if (_cursor.moveToFirst()) {
            _result = _cursor.getInt(0);
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Completes with up to five active themes, most recently updated first.
  @Override
  public Object getLatestThemes(final Continuation<? super List<DyThemeEntity>> $completion) {
    // Unlike the full listing, there is no downloads tie-breaker here. Rows with equal updated_at
    // come out in whatever order SQLite yields.
    final String _sql = "SELECT * from dyThemes WHERE status = 1 ORDER BY updated_at DESC LIMIT 5";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyThemeEntity>>() {
      @Override
      @NonNull
      public List<DyThemeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
          final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
          final int _cursorIndexOfDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "downloads");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
          final int _cursorIndexOfColors = CursorUtil.getColumnIndexOrThrow(_cursor, "colors");
          final int _cursorIndexOfLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "locality");
          final int _cursorIndexOfIsPro = CursorUtil.getColumnIndexOrThrow(_cursor, "isPro");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfPromo = CursorUtil.getColumnIndexOrThrow(_cursor, "promo");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "isTop");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfMinSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "minSdk");
          final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfLocalCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_created_at");
          final int _cursorIndexOfLocalUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_updated_at");
          final int _cursorIndexOfThemeType = CursorUtil.getColumnIndexOrThrow(_cursor, "themeType");
          // At most five entities are added, because of the LIMIT in the SQL.
          final List<DyThemeEntity> _result = new ArrayList<DyThemeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyThemeEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpCreator;
            _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
            final String _tmpThumb;
            _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
            final int _tmpDownloads;
            _tmpDownloads = _cursor.getInt(_cursorIndexOfDownloads);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            final int _tmpLikes;
            _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final List<String> _tmpScreens;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfScreens)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfScreens);
            }
            _tmpScreens = __dyConverters.restoreList(_tmp);
            final List<Integer> _tmpTags;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTags);
            }
            _tmpTags = __dyConverters.restoreIntList(_tmp_1);
            final List<Integer> _tmpCategories;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCategories)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCategories);
            }
            _tmpCategories = __dyConverters.restoreIntList(_tmp_2);
            final List<Integer> _tmpColors;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfColors)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfColors);
            }
            _tmpColors = __dyConverters.restoreIntList(_tmp_3);
            final List<String> _tmpLocality;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfLocality)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfLocality);
            }
            _tmpLocality = __dyConverters.restoreList(_tmp_4);
            final int _tmpIsPro;
            _tmpIsPro = _cursor.getInt(_cursorIndexOfIsPro);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpPromo;
            _tmpPromo = _cursor.getString(_cursorIndexOfPromo);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpIsTop;
            _tmpIsTop = _cursor.getInt(_cursorIndexOfIsTop);
            final int _tmpSourceId;
            _tmpSourceId = _cursor.getInt(_cursorIndexOfSourceId);
            final int _tmpMinSdk;
            _tmpMinSdk = _cursor.getInt(_cursorIndexOfMinSdk);
            final float _tmpRatio;
            _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpLocalCreatedAt;
            _tmpLocalCreatedAt = _cursor.getLong(_cursorIndexOfLocalCreatedAt);
            final long _tmpLocalUpdatedAt;
            _tmpLocalUpdatedAt = _cursor.getLong(_cursorIndexOfLocalUpdatedAt);
            final ThemeType _tmpThemeType;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfThemeType);
            _tmpThemeType = __dyConverters.toThemeType(_tmp_5);
            _item = new DyThemeEntity(_tmpId,_tmpServerId,_tmpUuid,_tmpVersion,_tmpName,_tmpPackageName,_tmpCreator,_tmpThumb,_tmpDownloads,_tmpViews,_tmpLikes,_tmpStatus,_tmpScreens,_tmpTags,_tmpCategories,_tmpColors,_tmpLocality,_tmpIsPro,_tmpIcon,_tmpPromo,_tmpFilePath,_tmpRating,_tmpUpdatedAt,_tmpCreatedAt,_tmpIsTop,_tmpSourceId,_tmpMinSdk,_tmpRatio,_tmpSynced,_tmpLocalCreatedAt,_tmpLocalUpdatedAt,_tmpThemeType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Loads the active themes whose _id is in the given list, newest first. Ids of missing or
  // disabled rows are simply absent from the result.
  @Override
  public Object getAllThemesByIds(final List<Integer> ids,
      final Continuation<? super List<DyThemeEntity>> $completion) {
    // The IN clause is built at call time, because the number of placeholders depends on the list
    // size.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * from dyThemes WHERE status = 1 AND _id IN (");
    final int _inputSize = ids.size();
    // appendPlaceholders writes one question mark per id, separated by commas. For example, ids
    // [4, 9, 12] give IN(?,?,?). An empty list gives IN(), which SQLite treats as false, so no
    // rows come back.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY updated_at DESC, downloads ASC");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the list size, since the fixed part of the SQL has no other
    // placeholders. SQLite's limit on host parameters therefore caps how many ids one call can
    // pass.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // The loop unboxes each Integer, so a null element throws NullPointerException before the
    // query runs. Duplicate ids bind twice but still match each row once.
    for (int _item : ids) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyThemeEntity>>() {
      @Override
      @NonNull
      public List<DyThemeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
          final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
          final int _cursorIndexOfDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "downloads");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
          final int _cursorIndexOfColors = CursorUtil.getColumnIndexOrThrow(_cursor, "colors");
          final int _cursorIndexOfLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "locality");
          final int _cursorIndexOfIsPro = CursorUtil.getColumnIndexOrThrow(_cursor, "isPro");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfPromo = CursorUtil.getColumnIndexOrThrow(_cursor, "promo");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "isTop");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfMinSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "minSdk");
          final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfLocalCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_created_at");
          final int _cursorIndexOfLocalUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_updated_at");
          final int _cursorIndexOfThemeType = CursorUtil.getColumnIndexOrThrow(_cursor, "themeType");
          // The result follows the SQL ORDER BY, not the order of the ids that were passed in.
          final List<DyThemeEntity> _result = new ArrayList<DyThemeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyThemeEntity _item_1;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpCreator;
            _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
            final String _tmpThumb;
            _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
            final int _tmpDownloads;
            _tmpDownloads = _cursor.getInt(_cursorIndexOfDownloads);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            final int _tmpLikes;
            _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final List<String> _tmpScreens;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfScreens)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfScreens);
            }
            _tmpScreens = __dyConverters.restoreList(_tmp);
            final List<Integer> _tmpTags;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTags);
            }
            _tmpTags = __dyConverters.restoreIntList(_tmp_1);
            final List<Integer> _tmpCategories;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCategories)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCategories);
            }
            _tmpCategories = __dyConverters.restoreIntList(_tmp_2);
            final List<Integer> _tmpColors;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfColors)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfColors);
            }
            _tmpColors = __dyConverters.restoreIntList(_tmp_3);
            final List<String> _tmpLocality;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfLocality)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfLocality);
            }
            _tmpLocality = __dyConverters.restoreList(_tmp_4);
            final int _tmpIsPro;
            _tmpIsPro = _cursor.getInt(_cursorIndexOfIsPro);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpPromo;
            _tmpPromo = _cursor.getString(_cursorIndexOfPromo);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpIsTop;
            _tmpIsTop = _cursor.getInt(_cursorIndexOfIsTop);
            final int _tmpSourceId;
            _tmpSourceId = _cursor.getInt(_cursorIndexOfSourceId);
            final int _tmpMinSdk;
            _tmpMinSdk = _cursor.getInt(_cursorIndexOfMinSdk);
            final float _tmpRatio;
            _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpLocalCreatedAt;
            _tmpLocalCreatedAt = _cursor.getLong(_cursorIndexOfLocalCreatedAt);
            final long _tmpLocalUpdatedAt;
            _tmpLocalUpdatedAt = _cursor.getLong(_cursorIndexOfLocalUpdatedAt);
            final ThemeType _tmpThemeType;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfThemeType);
            _tmpThemeType = __dyConverters.toThemeType(_tmp_5);
            // The same full-row construction as the other entity queries.
            _item_1 = new DyThemeEntity(_tmpId,_tmpServerId,_tmpUuid,_tmpVersion,_tmpName,_tmpPackageName,_tmpCreator,_tmpThumb,_tmpDownloads,_tmpViews,_tmpLikes,_tmpStatus,_tmpScreens,_tmpTags,_tmpCategories,_tmpColors,_tmpLocality,_tmpIsPro,_tmpIcon,_tmpPromo,_tmpFilePath,_tmpRating,_tmpUpdatedAt,_tmpCreatedAt,_tmpIsTop,_tmpSourceId,_tmpMinSdk,_tmpRatio,_tmpSynced,_tmpLocalCreatedAt,_tmpLocalUpdatedAt,_tmpThemeType);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Completes with the ids of active themes updated at or before the given time, newest first.
  @Override
  public Object getAllThemeIdsFrom(final long from,
      final Continuation<? super List<Integer>> $completion) {
    // The comparison is inclusive. With from = 500, rows at 500 and 499 are included and a row at
    // 501 is not. Ties are ordered by downloads ascending.
    final String _sql = "SELECT _id from dyThemes WHERE status = 1 AND updated_at<= ? ORDER BY updated_at DESC, downloads ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // from is bound as a long, matching the long updated_at values written by the adapters.
    _statement.bindLong(_argIndex, from);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Integer>>() {
      @Override
      @NonNull
      public List<Integer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final int _item;
            _item = _cursor.getInt(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Completes with the ids of active themes whose creator text equals the argument, newest first.
  @Override
  public Object getAllThemeIdsByCreator(final String creator,
      final Continuation<? super List<Integer>> $completion) {
    // The creator match uses plain equality, not LIKE, so partial names do not match.
    final String _sql = "SELECT _id from dyThemes WHERE status = 1 AND creator=? ORDER BY updated_at DESC, downloads ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, creator);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Integer>>() {
      @Override
      @NonNull
      public List<Integer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final int _item;
            _item = _cursor.getInt(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Despite taking an id, this loads the full theme whose serverId equals it, not the row with
  // that local _id, and completes with null when none exists.
  @Override
  public Object getThemeByID(final int id, final Continuation<? super DyThemeEntity> $completion) {
    // The filter is serverId, so passing a local _id here finds a different row or none at all.
    // Status and type are not checked.
    final String _sql = "SELECT * from dyThemes WHERE serverId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DyThemeEntity>() {
      @Override
      @Nullable
      public DyThemeEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
          final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
          final int _cursorIndexOfDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "downloads");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
          final int _cursorIndexOfColors = CursorUtil.getColumnIndexOrThrow(_cursor, "colors");
          final int _cursorIndexOfLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "locality");
          final int _cursorIndexOfIsPro = CursorUtil.getColumnIndexOrThrow(_cursor, "isPro");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfPromo = CursorUtil.getColumnIndexOrThrow(_cursor, "promo");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "isTop");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfMinSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "minSdk");
          final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfLocalCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_created_at");
          final int _cursorIndexOfLocalUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_updated_at");
          final int _cursorIndexOfThemeType = CursorUtil.getColumnIndexOrThrow(_cursor, "themeType");
          final DyThemeEntity _result;
          // Only the first matching row is turned into an entity.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpCreator;
            _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
            final String _tmpThumb;
            _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
            final int _tmpDownloads;
            _tmpDownloads = _cursor.getInt(_cursorIndexOfDownloads);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            final int _tmpLikes;
            _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final List<String> _tmpScreens;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfScreens)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfScreens);
            }
            _tmpScreens = __dyConverters.restoreList(_tmp);
            final List<Integer> _tmpTags;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTags);
            }
            _tmpTags = __dyConverters.restoreIntList(_tmp_1);
            final List<Integer> _tmpCategories;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCategories)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCategories);
            }
            _tmpCategories = __dyConverters.restoreIntList(_tmp_2);
            final List<Integer> _tmpColors;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfColors)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfColors);
            }
            _tmpColors = __dyConverters.restoreIntList(_tmp_3);
            final List<String> _tmpLocality;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfLocality)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfLocality);
            }
            _tmpLocality = __dyConverters.restoreList(_tmp_4);
            final int _tmpIsPro;
            _tmpIsPro = _cursor.getInt(_cursorIndexOfIsPro);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpPromo;
            _tmpPromo = _cursor.getString(_cursorIndexOfPromo);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpIsTop;
            _tmpIsTop = _cursor.getInt(_cursorIndexOfIsTop);
            final int _tmpSourceId;
            _tmpSourceId = _cursor.getInt(_cursorIndexOfSourceId);
            final int _tmpMinSdk;
            _tmpMinSdk = _cursor.getInt(_cursorIndexOfMinSdk);
            final float _tmpRatio;
            _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpLocalCreatedAt;
            _tmpLocalCreatedAt = _cursor.getLong(_cursorIndexOfLocalCreatedAt);
            final long _tmpLocalUpdatedAt;
            _tmpLocalUpdatedAt = _cursor.getLong(_cursorIndexOfLocalUpdatedAt);
            final ThemeType _tmpThemeType;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfThemeType);
            _tmpThemeType = __dyConverters.toThemeType(_tmp_5);
            _result = new DyThemeEntity(_tmpId,_tmpServerId,_tmpUuid,_tmpVersion,_tmpName,_tmpPackageName,_tmpCreator,_tmpThumb,_tmpDownloads,_tmpViews,_tmpLikes,_tmpStatus,_tmpScreens,_tmpTags,_tmpCategories,_tmpColors,_tmpLocality,_tmpIsPro,_tmpIcon,_tmpPromo,_tmpFilePath,_tmpRating,_tmpUpdatedAt,_tmpCreatedAt,_tmpIsTop,_tmpSourceId,_tmpMinSdk,_tmpRatio,_tmpSynced,_tmpLocalCreatedAt,_tmpLocalUpdatedAt,_tmpThemeType);
          } else {
            // No row with that serverId gives null.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Completes with the newest updated_at among rows marked synced = 1, or null when there are
  // none.
  @Override
  public Object getLatestThemeTime(final Continuation<? super Long> $completion) {
    // MAX over an empty set yields one row holding NULL, not zero rows.
    final String _sql = "SELECT MAX(updated_at) from dyThemes WHERE synced = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @Nullable
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          // The isNull check turns that NULL into a Java null rather than 0. For example, a table
          // with only unsynced rows gives null, while synced rows at 10 and 25 give 25.
          if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
            _result = _cursor.getLong(0);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Completes with package name and display name pairs for active themes whose name contains the
  // search text, ignoring ASCII case.
  @Override
  public Object searchThemesIndex(final String query,
      final Continuation<? super List<DyThemeSearchPageIndex>> $completion) {
    // Both sides are lowered and the argument is wrapped in % wildcards. For example, the query
    // "Dark" becomes '%dark%' and matches "Midnight Dark". There is no ORDER BY, so results come
    // in SQLite's row order.
    final String _sql = "SELECT packageName,name from dyThemes WHERE status = 1 AND LOWER(name) LIKE '%' || LOWER(?) || '%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The text is bound as a value, not spliced into the SQL. Any % or _ inside it still act as
    // LIKE wildcards, so "a_b" also matches "axb". An empty query matches every active row with a
    // non-null name.
    _statement.bindString(_argIndex, query);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyThemeSearchPageIndex>>() {
      @Override
      @NonNull
      public List<DyThemeSearchPageIndex> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<DyThemeSearchPageIndex> _result = new ArrayList<DyThemeSearchPageIndex>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyThemeSearchPageIndex _item;
            final String _tmpPackageName;
            // Columns are read by position: 0 is packageName and 1 is name, following the SELECT
            // order.
            _tmpPackageName = _cursor.getString(0);
            final String _tmpName;
            _tmpName = _cursor.getString(1);
            // The constructor takes the package name first and the name second, the same order as
            // the selected columns.
            _item = new DyThemeSearchPageIndex(_tmpPackageName,_tmpName);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Completes with each distinct creator value in the table, across every status and type.
  @Override
  public Object getCreators(final Continuation<? super List<String>> $completion) {
    // DISTINCT collapses repeated creators to one entry. A NULL creator forms its own single
    // entry.
    final String _sql = "SELECT DISTINCT(creator) from dyThemes";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            // A NULL creator is added to the list as null rather than skipped. Consumers of the
            // list must allow a null element.
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Pages through active themes, returning each row's id with its restored color, tag and category
  // lists.
  @Override
  public Object getThemesPageForRanking(final int limit, final int offset,
      final Continuation<? super List<DyRankData>> $completion) {
    // The ordering matches the full listing, so page n here lines up with page n of the other
    // status-1 paging queries that use the same ORDER BY.
    final String _sql = "\n"
            + "    SELECT _id, colors, tags, categories \n"
            + "    FROM dyThemes WHERE status = 1\n"
            + "    ORDER BY updated_at DESC, downloads ASC \n"
            + "    LIMIT ? OFFSET ?\n";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // limit goes to placeholder 1 and offset to placeholder 2, in the order they appear in the
    // SQL.
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyRankData>>() {
      @Override
      @NonNull
      public List<DyRankData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<DyRankData> _result = new ArrayList<DyRankData>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyRankData _item;
            final int _tmpId;
            // Columns are read by position: 0 is _id, 1 is colors, 2 is tags and 3 is categories,
            // as selected.
            _tmpId = _cursor.getInt(0);
            final List<Integer> _tmpColors;
            final String _tmp;
            if (_cursor.isNull(1)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(1);
            }
            // A NULL colors column reaches restoreIntList as null, and the converter decides what
            // list that becomes.
            _tmpColors = __dyConverters.restoreIntList(_tmp);
            final List<Integer> _tmpTags;
            final String _tmp_1;
            if (_cursor.isNull(2)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(2);
            }
            _tmpTags = __dyConverters.restoreIntList(_tmp_1);
            final List<Integer> _tmpCategories;
            final String _tmp_2;
            if (_cursor.isNull(3)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(3);
            }
            _tmpCategories = __dyConverters.restoreIntList(_tmp_2);
            // The constructor order is id, colors, tags, categories, which matches the SELECT
            // order. Moving a column in the SQL means moving the index it is read from.
            _item = new DyRankData(_tmpId,_tmpColors,_tmpTags,_tmpCategories);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Pages through active themes, returning each id with its restored color list only.
  @Override
  public Object getThemesPageColor(final int limit, final int offset,
      final Continuation<? super List<DyColorData>> $completion) {
    // Selecting two columns instead of every column keeps each row small, while the page order
    // stays the same as in the ranking query.
    final String _sql = "\n"
            + "    SELECT _id, colors\n"
            + "    FROM dyThemes WHERE status = 1\n"
            + "    ORDER BY updated_at DESC, downloads ASC \n"
            + "    LIMIT ? OFFSET ?\n";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyColorData>>() {
      @Override
      @NonNull
      public List<DyColorData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<DyColorData> _result = new ArrayList<DyColorData>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyColorData _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(0);
            final List<Integer> _tmpColors;
            final String _tmp;
            if (_cursor.isNull(1)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(1);
            }
            // Colors were stored through saveIntList, so they are restored with restoreIntList,
            // not restoreList.
            _tmpColors = __dyConverters.restoreIntList(_tmp);
            _item = new DyColorData(_tmpId,_tmpColors);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Pages through active themes, returning each id with its restored tag list.
  @Override
  public Object getThemesPageTag(final int limit, final int offset,
      final Continuation<? super List<DyTagData>> $completion) {
    final String _sql = "\n"
            + "    SELECT _id, tags\n"
            + "    FROM dyThemes WHERE status = 1\n"
            + "    ORDER BY updated_at DESC, downloads ASC \n"
            + "    LIMIT ? OFFSET ?\n";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyTagData>>() {
      @Override
      @NonNull
      public List<DyTagData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<DyTagData> _result = new ArrayList<DyTagData>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyTagData _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(0);
            final List<Integer> _tmpTags;
            final String _tmp;
            if (_cursor.isNull(1)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(1);
            }
            // Tags are stored as an integer list and restored the same way as colors.
            _tmpTags = __dyConverters.restoreIntList(_tmp);
            _item = new DyTagData(_tmpId,_tmpTags);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Pages through active themes, returning each id with its restored category list.
  @Override
  public Object getThemesPageCategory(final int limit, final int offset,
      final Continuation<? super List<DyCategoryData>> $completion) {
    final String _sql = "\n"
            + "    SELECT _id, categories\n"
            + "    FROM dyThemes WHERE status = 1\n"
            + "    ORDER BY updated_at DESC, downloads ASC \n"
            + "    LIMIT ? OFFSET ?\n";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyCategoryData>>() {
      @Override
      @NonNull
      public List<DyCategoryData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<DyCategoryData> _result = new ArrayList<DyCategoryData>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyCategoryData _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(0);
            final List<Integer> _tmpCategories;
            final String _tmp;
            if (_cursor.isNull(1)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(1);
            }
            // A NULL categories column is passed through as null for the converter to interpret.
            _tmpCategories = __dyConverters.restoreIntList(_tmp);
            _item = new DyCategoryData(_tmpId,_tmpCategories);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Pages through active themes, returning each id with its package name in the standard
  // newest-first order.
  @Override
  public Object getThemesPageIndex(final int limit, final int offset,
      final Continuation<? super List<DyThemePageIndex>> $completion) {
    final String _sql = "\n"
            + "    SELECT _id, packageName\n"
            + "    FROM dyThemes WHERE status = 1\n"
            + "    ORDER BY updated_at DESC, downloads ASC \n"
            + "    LIMIT ? OFFSET ?\n";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyThemePageIndex>>() {
      @Override
      @NonNull
      public List<DyThemePageIndex> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<DyThemePageIndex> _result = new ArrayList<DyThemePageIndex>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyThemePageIndex _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(0);
            final String _tmpPackageName;
            // The package name is read without an isNull check. getString yields null for a NULL
            // column, and that null goes into the index object.
            _tmpPackageName = _cursor.getString(1);
            _item = new DyThemePageIndex(_tmpId,_tmpPackageName);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Pages through the ids of active themes. It completes with at most limit ids, starting after
  // offset rows.
  @Override
  public Object getThemesPageIds(final int limit, final int offset,
      final Continuation<? super List<Integer>> $completion) {
    // This query has no ORDER BY. Page boundaries therefore depend on SQLite's row order, which
    // need not match the order of the other paging queries, so their pages should not be mixed.
    final String _sql = "\n"
            + "    SELECT _id\n"
            + "    FROM dyThemes WHERE status = 1\n"
            + "    LIMIT ? OFFSET ?\n";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Integer>>() {
      @Override
      @NonNull
      public List<Integer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final int _item;
            _item = _cursor.getInt(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Loads full entities for the given ids with no status filter and no ordering, so disabled
  // themes are included.
  @Override
  public Object getThemesByIds(final List<Integer> ids,
      final Continuation<? super List<DyThemeEntity>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The IN list is built the same way as in getAllThemesByIds. An empty list yields no rows, and
    // a null element throws while binding.
    _stringBuilder.append("SELECT * FROM dyThemes WHERE _id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // One argument per id, bound at indexes 1 to the list size in list order.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int _item : ids) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyThemeEntity>>() {
      @Override
      @NonNull
      public List<DyThemeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
          final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
          final int _cursorIndexOfDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "downloads");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
          final int _cursorIndexOfColors = CursorUtil.getColumnIndexOrThrow(_cursor, "colors");
          final int _cursorIndexOfLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "locality");
          final int _cursorIndexOfIsPro = CursorUtil.getColumnIndexOrThrow(_cursor, "isPro");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfPromo = CursorUtil.getColumnIndexOrThrow(_cursor, "promo");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "isTop");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfMinSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "minSdk");
          final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfLocalCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_created_at");
          final int _cursorIndexOfLocalUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_updated_at");
          final int _cursorIndexOfThemeType = CursorUtil.getColumnIndexOrThrow(_cursor, "themeType");
          // Rows arrive in SQLite's order, not the order of the passed ids. Callers that need the
          // input order must sort the result themselves.
          final List<DyThemeEntity> _result = new ArrayList<DyThemeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyThemeEntity _item_1;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpCreator;
            _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
            final String _tmpThumb;
            _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
            final int _tmpDownloads;
            _tmpDownloads = _cursor.getInt(_cursorIndexOfDownloads);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            final int _tmpLikes;
            _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final List<String> _tmpScreens;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfScreens)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfScreens);
            }
            _tmpScreens = __dyConverters.restoreList(_tmp);
            final List<Integer> _tmpTags;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTags);
            }
            _tmpTags = __dyConverters.restoreIntList(_tmp_1);
            final List<Integer> _tmpCategories;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCategories)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCategories);
            }
            _tmpCategories = __dyConverters.restoreIntList(_tmp_2);
            final List<Integer> _tmpColors;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfColors)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfColors);
            }
            _tmpColors = __dyConverters.restoreIntList(_tmp_3);
            final List<String> _tmpLocality;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfLocality)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfLocality);
            }
            _tmpLocality = __dyConverters.restoreList(_tmp_4);
            final int _tmpIsPro;
            _tmpIsPro = _cursor.getInt(_cursorIndexOfIsPro);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpPromo;
            _tmpPromo = _cursor.getString(_cursorIndexOfPromo);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpIsTop;
            _tmpIsTop = _cursor.getInt(_cursorIndexOfIsTop);
            final int _tmpSourceId;
            _tmpSourceId = _cursor.getInt(_cursorIndexOfSourceId);
            final int _tmpMinSdk;
            _tmpMinSdk = _cursor.getInt(_cursorIndexOfMinSdk);
            final float _tmpRatio;
            _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpLocalCreatedAt;
            _tmpLocalCreatedAt = _cursor.getLong(_cursorIndexOfLocalCreatedAt);
            final long _tmpLocalUpdatedAt;
            _tmpLocalUpdatedAt = _cursor.getLong(_cursorIndexOfLocalUpdatedAt);
            final ThemeType _tmpThemeType;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfThemeType);
            _tmpThemeType = __dyConverters.toThemeType(_tmp_5);
            // Each row again becomes a full DyThemeEntity built from the same 32 values.
            _item_1 = new DyThemeEntity(_tmpId,_tmpServerId,_tmpUuid,_tmpVersion,_tmpName,_tmpPackageName,_tmpCreator,_tmpThumb,_tmpDownloads,_tmpViews,_tmpLikes,_tmpStatus,_tmpScreens,_tmpTags,_tmpCategories,_tmpColors,_tmpLocality,_tmpIsPro,_tmpIcon,_tmpPromo,_tmpFilePath,_tmpRating,_tmpUpdatedAt,_tmpCreatedAt,_tmpIsTop,_tmpSourceId,_tmpMinSdk,_tmpRatio,_tmpSynced,_tmpLocalCreatedAt,_tmpLocalUpdatedAt,_tmpThemeType);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Pages through active PlayStore themes, returning only id and package name in the newest-first
  // order used by getAllPlayThemes.
  @Override
  public Object getAllPlayThemesPaged(final int limit, final int offset,
      final Continuation<? super List<DyThemePageIndex>> $completion) {
    // The filter and ORDER BY match getAllPlayThemes exactly, so the same limit and offset select
    // the same rows in both, with less data read here.
    final String _sql = "SELECT _id, packageName from dyThemes WHERE status = 1 AND themeType ='PlayStore' ORDER BY updated_at DESC, downloads ASC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyThemePageIndex>>() {
      @Override
      @NonNull
      public List<DyThemePageIndex> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<DyThemePageIndex> _result = new ArrayList<DyThemePageIndex>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyThemePageIndex _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(0);
            final String _tmpPackageName;
            // Column 1 holds packageName, as placed by the SELECT list.
            _tmpPackageName = _cursor.getString(1);
            _item = new DyThemePageIndex(_tmpId,_tmpPackageName);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reports that this DAO needs no converters supplied from outside. The only converter it uses is
  // the DyConverters instance it creates itself in its field.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
