/*
 * Reads and writes saved favorite events in the favorite_events table. The constructor prepares an
 * insert-or-replace adapter and a reusable delete statement once. addFavorite and removeFavorite
 * run these inside write transactions through CoroutinesRoom.execute, so they suspend instead of
 * blocking the caller. getAllFavorites and isFavorite return Flows that re-run their query
 * whenever favorite_events is invalidated, so a save or a removal made here updates every
 * collector.
 */
package com.elbevo.coach.data.local;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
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
 * Room implementation of FavoriteEventDao over the `favorite_events` table, written in the form
 * Room's processor gives (no processor runs in this build).
 */
public final class FavoriteEventDao_Impl implements FavoriteEventDao {
  private final RoomDatabase __db;

  /**
   * INSERT OR REPLACE keyed on eventId: saving an event that is already present overwrites its
   * row, including the new savedAt, instead of failing.
   */
  private final EntityInsertionAdapter<FavoriteEventEntity> __insertionAdapterOfFavoriteEventEntity;

  /**
   * One compiled DELETE statement is reused across calls. Each acquire must be paired with a
   * release so the statement returns to the shared pool.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveFavorite;

  public FavoriteEventDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFavoriteEventEntity = new EntityInsertionAdapter<FavoriteEventEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `favorite_events` (`eventId`,`name`,`organizer`,`location`,`country`,`dayFrom`,`monthFrom`,`yearFrom`,`savedAt`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final FavoriteEventEntity entity) {
        // Bind indexes are 1-based and must follow the column order in createQuery. savedAt is the
        // only column bound as a number.
        statement.bindString(1, entity.getEventId());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getOrganizer());
        statement.bindString(4, entity.getLocation());
        statement.bindString(5, entity.getCountry());
        statement.bindString(6, entity.getDayFrom());
        statement.bindString(7, entity.getMonthFrom());
        statement.bindString(8, entity.getYearFrom());
        statement.bindLong(9, entity.getSavedAt());
      }
    };
    this.__preparedStmtOfRemoveFavorite = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM favorite_events WHERE eventId = ?";
      }
    };
  }

  @Override
  public Object addFavorite(final FavoriteEventEntity event, final Continuation<? super Unit> $completion) {
    // The true argument runs the callable as a transaction on Room's executor, off the caller's
    // coroutine thread.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The explicit transaction makes the insert atomic. Returning from inside try still
        // reaches endTransaction, which commits because setTransactionSuccessful has already run.
        __db.beginTransaction();
        try {
          __insertionAdapterOfFavoriteEventEntity.insert(event);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object removeFavorite(final String eventId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // eventId is bound before the transaction opens. The outer finally hands the statement
        // back even if the delete throws. Deleting an id that is not stored changes no rows and
        // raises no error.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveFavorite.acquire();
        _stmt.bindString(1, eventId);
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
          __preparedStmtOfRemoveFavorite.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<FavoriteEventEntity>> getAllFavorites() {
    // Results come newest first by savedAt. An empty table gives an empty list rather than null.
    final String _sql = "SELECT * FROM favorite_events ORDER BY savedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means no transaction is used for the read. The table array tells Room which table's
    // invalidations re-run the query.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"favorite_events"}, new Callable<List<FavoriteEventEntity>>() {
      @Override
      public List<FavoriteEventEntity> call() throws Exception {
        // Column indexes are looked up by name on each run, so the column order of SELECT * does
        // not matter. A column that cannot be found throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfOrganizer = CursorUtil.getColumnIndexOrThrow(_cursor, "organizer");
          final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
          final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
          final int _cursorIndexOfDayFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "dayFrom");
          final int _cursorIndexOfMonthFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "monthFrom");
          final int _cursorIndexOfYearFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "yearFrom");
          final int _cursorIndexOfSavedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "savedAt");
          // The list is sized from the row count so it does not have to grow while it is filled.
          final List<FavoriteEventEntity> _result = new ArrayList<FavoriteEventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(new FavoriteEventEntity(
                _cursor.getString(_cursorIndexOfEventId),
                _cursor.getString(_cursorIndexOfName),
                _cursor.getString(_cursorIndexOfOrganizer),
                _cursor.getString(_cursorIndexOfLocation),
                _cursor.getString(_cursorIndexOfCountry),
                _cursor.getString(_cursorIndexOfDayFrom),
                _cursor.getString(_cursorIndexOfMonthFrom),
                _cursor.getString(_cursorIndexOfYearFrom),
                _cursor.getLong(_cursorIndexOfSavedAt)));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Every run of this Flow shares the same query object, so it is released only when the
      // callable is garbage-collected, not after each query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<Boolean> isFavorite(final String eventId) {
    // EXISTS returns a single row holding 1 or 0, so the result is true only when a row with this
    // eventId is stored.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM favorite_events WHERE eventId = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, eventId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"favorite_events"}, new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // moveToFirst guards against an empty cursor, which yields false instead of an
          // exception.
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

  /**
   * Read by AppDatabase_Impl.getRequiredTypeConverters. Every column maps to a built-in SQLite
   * type, so this DAO needs no converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
