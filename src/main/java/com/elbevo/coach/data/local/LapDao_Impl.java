/*
 * Implements LapDao over a Room database holding the laps table. One insert adapter and one shared
 * delete statement are built once in the constructor and reused, while each pilot query acquires
 * its own statement. The two writes are suspending calls that Room runs inside a transaction. The
 * read returns a Flow that re-queries whenever the laps table is invalidated, so an insertLap or
 * deleteLapsForEvent through this DAO makes open pilot flows emit a fresh list. Every method goes
 * through the single RoomDatabase passed in.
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

public final class LapDao_Impl implements LapDao {
  private final RoomDatabase __db;

  /**
   * Built once and reused for every insertLap; it binds the entity's fields to the eight
   * placeholders in column order.
   */
  private final EntityInsertionAdapter<LapRecordEntity> __insertionAdapterOfLapRecordEntity;

  /**
   * Pooled DELETE statement; each caller must acquire it and release it afterwards, as
   * deleteLapsForEvent does in its outer finally.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteLapsForEvent;

  public LapDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLapRecordEntity = new EntityInsertionAdapter<LapRecordEntity>(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT makes a constraint conflict throw and cancels only this statement; nullif turns
        // an id of 0 into NULL, so an entity built with id 0 is inserted without an explicit key
        // value.
        return "INSERT OR ABORT INTO `laps` (`id`,`eventId`,`sessionName`,`pilotName`,`transponder`,`lapNumber`,`lapTimeSec`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final LapRecordEntity entity) {
        // Bind indexes follow the column list in the query above, id at 1 through timestamp at 8,
        // so adding a column means changing both places together.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getEventId());
        statement.bindString(3, entity.getSessionName());
        statement.bindString(4, entity.getPilotName());
        statement.bindString(5, entity.getTransponder());
        statement.bindLong(6, entity.getLapNumber());
        statement.bindDouble(7, entity.getLapTimeSec());
        statement.bindLong(8, entity.getTimestamp());
      }
    };
    this.__preparedStmtOfDeleteLapsForEvent = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM laps WHERE eventId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertLap(final LapRecordEntity lap, final Continuation<? super Unit> $completion) {
    // The true flag asks Room to run the block in its transaction context; the call suspends until
    // the insert commits or throws.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
        // rolls the insert back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfLapRecordEntity.insert(lap);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteLapsForEvent(final String eventId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The argument is bound before the transaction opens; an eventId with no laps deletes
        // nothing and still completes normally.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLapsForEvent.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, eventId);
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
          // This outer finally returns the shared statement even when the delete or the
          // transaction throws, so later calls can still acquire it.
          __preparedStmtOfDeleteLapsForEvent.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<LapRecordEntity>> getLapsForPilot(final String eventId, final String pilotName) {
    // Highest lap number comes first: laps 1, 2 and 3 for a pilot are emitted as 3, 2, 1.
    final String _sql = "SELECT * FROM laps WHERE eventId = ? AND pilotName = ? ORDER BY lapNumber DESC";
    // One statement with two arguments is bound once here and reused by every re-run of the query
    // below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, eventId);
    _argIndex = 2;
    _statement.bindString(_argIndex, pilotName);
    // false runs the query outside a transaction; the flow re-runs the callable each time the laps
    // table is reported as changed.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"laps"}, new Callable<List<LapRecordEntity>>() {
      @Override
      public List<LapRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name on each run, and a missing column throws instead
          // of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfSessionName = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionName");
          final int _cursorIndexOfPilotName = CursorUtil.getColumnIndexOrThrow(_cursor, "pilotName");
          final int _cursorIndexOfTransponder = CursorUtil.getColumnIndexOrThrow(_cursor, "transponder");
          final int _cursorIndexOfLapNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "lapNumber");
          final int _cursorIndexOfLapTimeSec = CursorUtil.getColumnIndexOrThrow(_cursor, "lapTimeSec");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          // Sized to the row count; when nothing matches, the result is an empty list rather than
          // null.
          final List<LapRecordEntity> _result = new ArrayList<LapRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LapRecordEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpSessionName;
            _tmpSessionName = _cursor.getString(_cursorIndexOfSessionName);
            final String _tmpPilotName;
            _tmpPilotName = _cursor.getString(_cursorIndexOfPilotName);
            final String _tmpTransponder;
            _tmpTransponder = _cursor.getString(_cursorIndexOfTransponder);
            final int _tmpLapNumber;
            _tmpLapNumber = _cursor.getInt(_cursorIndexOfLapNumber);
            final double _tmpLapTimeSec;
            _tmpLapTimeSec = _cursor.getDouble(_cursorIndexOfLapTimeSec);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _item = new LapRecordEntity(_tmpId,_tmpEventId,_tmpSessionName,_tmpPilotName,_tmpTransponder,_tmpLapNumber,_tmpLapTimeSec,_tmpTimestamp);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is shared by every emission, so it is released only when this callable is
      // finalized, not after each query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  public static List<Class<?>> getRequiredConverters() {
    // The list is empty because every column maps to a primitive or a String.
    return Collections.emptyList();
  }
}
