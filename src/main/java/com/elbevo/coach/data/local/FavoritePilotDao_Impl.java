/*
 * Stores and reads favourite pilots in the favorite_pilots table through Room for coroutine
 * callers. Each write, whether addFavorite, insertAll, removeFavorite or one of the two statement
 * deletes, runs through CoroutinesRoom.execute inside a transaction that commits only when no
 * exception escapes. The two statement deletes share executeDelete, which binds its string
 * arguments in order. Reads return either a Flow that Room re-queries when the table changes or a
 * one-shot list, and both turn the cursor into entities through readAll. The adapters and shared
 * statements are built once in the constructor and reused for the DAO's whole life.
 */
package com.elbevo.coach.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room implementation of FavoritePilotDao over the `favorite_pilots` table, written in the form
 * Room's processor gives (no processor runs in this build).
 */
public final class FavoritePilotDao_Impl implements FavoritePilotDao {
  /**
   * Newest saved pilots come first because savedAt sorts descending; both the Flow read and the
   * one-shot list read use this query.
   */
  private static final String SELECT_ALL = "SELECT * FROM favorite_pilots ORDER BY savedAt DESC";

  /** Name (ignoring case) or transponder; a blank value never matches. Each value is bound twice. */
  private static final String MATCH =
      "(? != '' AND name = ? COLLATE NOCASE) OR (? != '' AND transponder = ?)";

  /**
   * Every statement, transaction and query in this DAO runs against this database.
   */
  private final RoomDatabase __db;

  /**
   * With INSERT OR REPLACE, inserting a pilot whose id already exists replaces that row instead of
   * failing on the key conflict.
   */
  private final EntityInsertionAdapter<FavoritePilotEntity> __insertionAdapterOfFavoritePilotEntity;

  private final EntityDeletionOrUpdateAdapter<FavoritePilotEntity> __deletionAdapterOfFavoritePilotEntity;

  /**
   * Built from MATCH, so it takes four arguments: the name twice, then the transponder twice.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveByNameOrTransponder;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public FavoritePilotDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFavoritePilotEntity = new EntityInsertionAdapter<FavoritePilotEntity>(__db) {
      @Override
      protected String createQuery() {
        // Placeholders 1 to 5 take id, name, transponder, club and savedAt, in the same order bind
        // uses below.
        return "INSERT OR REPLACE INTO `favorite_pilots` (`id`,`name`,`transponder`,`club`,`savedAt`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final FavoritePilotEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getTransponder());
        statement.bindString(4, entity.getClub());
        statement.bindLong(5, entity.getSavedAt());
      }
    };
    this.__deletionAdapterOfFavoritePilotEntity = new EntityDeletionOrUpdateAdapter<FavoritePilotEntity>(__db) {
      @Override
      protected String createQuery() {
        // Deletes by id alone, so the other fields of the entity passed in play no part.
        return "DELETE FROM `favorite_pilots` WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final FavoritePilotEntity entity) {
        statement.bindString(1, entity.getId());
      }
    };
    this.__preparedStmtOfRemoveByNameOrTransponder = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Example: name "Anna" and transponder "" delete rows named anna in any letter case, while
        // the transponder branch matches nothing because its blank check is false.
        return "DELETE FROM favorite_pilots WHERE " + MATCH;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM favorite_pilots WHERE id = ?";
      }
    };
  }

  @Override
  public Object addFavorite(final FavoritePilotEntity pilot, final Continuation<? super Unit> $completion) {
    // The true flag makes Room run the block on its transaction executor, and the suspended caller
    // resumes with Unit.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfFavoritePilotEntity.insert(pilot);
          // Marking success before returning lets endTransaction commit; if insert throws, this
          // line is skipped and the finally block rolls the write back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertAll(final List<FavoritePilotEntity> pilots, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The whole batch shares one transaction, so a failure on any row stores none of it; an
          // empty list commits no change.
          __insertionAdapterOfFavoritePilotEntity.insert(pilots);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object removeFavorite(final FavoritePilotEntity pilot, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle deletes the row whose id matches; if no row matches, nothing is deleted and no
          // error is raised.
          __deletionAdapterOfFavoritePilotEntity.handle(pilot);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object removeByNameOrTransponder(final String name, final String transponder,
      final Continuation<? super Unit> $completion) {
    // Each value appears twice because MATCH tests it once for blankness and once for equality, so
    // the order must follow the four placeholders.
    return executeDelete(__preparedStmtOfRemoveByNameOrTransponder, $completion, name, name, transponder, transponder);
  }

  @Override
  public Object deleteById(final String id, final Continuation<? super Unit> $completion) {
    return executeDelete(__preparedStmtOfDeleteById, $completion, id);
  }

  /**
   * Acquires the shared statement, binds the arguments to positions 1 to n, runs the delete in a
   * transaction and releases the statement even when the delete throws.
   */
  private Object executeDelete(final SharedSQLiteStatement statement,
      final Continuation<? super Unit> $completion, final String... args) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = statement.acquire();
        // SQLite placeholders count from 1, so args[0] binds to position 1.
        for (int i = 0; i < args.length; i++) {
          _stmt.bindString(i + 1, args[i]);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Release runs after endTransaction whatever the outcome, so the shared statement is
          // always handed back for reuse.
          statement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<FavoritePilotEntity>> getAllFavorites() {
    // The query is kept for the Flow's life and released in finalize, not after each run, because
    // Room re-runs it after every change to the table.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(SELECT_ALL, 0);
    // Room re-runs the callable each time favorite_pilots is invalidated, so collectors see a
    // fresh newest-first list after every write made through this DAO.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"favorite_pilots"}, new Callable<List<FavoritePilotEntity>>() {
      @Override
      public List<FavoritePilotEntity> call() throws Exception {
        return readAll(DBUtil.query(__db, _statement, false, null));
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getAllFavoritesList(final Continuation<? super List<FavoritePilotEntity>> $completion) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(SELECT_ALL, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The read runs outside a transaction, and the cancellation signal lets Room stop the query if
    // the coroutine is cancelled.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FavoritePilotEntity>>() {
      @Override
      public List<FavoritePilotEntity> call() throws Exception {
        try {
          return readAll(DBUtil.query(__db, _statement, false, null));
        } finally {
          // This query runs only once, so its statement is released right after the read.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<Boolean> isFavorite(final String name, final String transponder) {
    // The four arguments are bound once, here, in the same name, name, transponder, transponder
    // order that removeByNameOrTransponder uses.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(
        "SELECT EXISTS(SELECT 1 FROM favorite_pilots WHERE " + MATCH + ")", 4);
    _statement.bindString(1, name);
    _statement.bindString(2, name);
    _statement.bindString(3, transponder);
    _statement.bindString(4, transponder);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"favorite_pilots"}, new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // EXISTS returns one row holding 0 or 1; if both values are blank it yields 0, so the
          // result is false, and an empty cursor also gives false.
          return _cursor.moveToFirst() && _cursor.getInt(0) != 0;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /** Reads every row of the cursor, then closes it. */
  private static List<FavoritePilotEntity> readAll(final Cursor _cursor) {
    try {
      // Columns are found by name, so the column order of SELECT * does not matter; a missing
      // column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfTransponder = CursorUtil.getColumnIndexOrThrow(_cursor, "transponder");
      final int _cursorIndexOfClub = CursorUtil.getColumnIndexOrThrow(_cursor, "club");
      final int _cursorIndexOfSavedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "savedAt");
      // The list is sized to the row count up front, and an empty table gives an empty list.
      final List<FavoritePilotEntity> _result = new ArrayList<FavoritePilotEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(new FavoritePilotEntity(
            _cursor.getString(_cursorIndexOfId),
            _cursor.getString(_cursorIndexOfName),
            _cursor.getString(_cursorIndexOfTransponder),
            _cursor.getString(_cursorIndexOfClub),
            _cursor.getLong(_cursorIndexOfSavedAt)));
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  /**
   * No type converters are needed because every column binds directly as a string or a long.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
