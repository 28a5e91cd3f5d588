/*
 * Stores, removes and lists recently chosen destinations in the recent_destinations table. Inserts
 * and deletes are suspend calls run through CoroutinesRoom.execute, each inside a transaction. The
 * list is a Flow that re-runs its query whenever recent_destinations changes and returns rows with
 * the newest timestamp first. The insert adapter and the delete statement are built once in the
 * constructor and reused for every call.
 */
package cl.belmevio.core.database.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import cl.belmevio.core.database.entity.RecentDestinationEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements RecentDestinationDao over one RoomDatabase. Inserts use INSERT OR REPLACE, so saving
 * an existing id overwrites that row.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RecentDestinationDao_Impl implements RecentDestinationDao {
  // Every statement runs on this database, and its invalidation tracker drives
  // getRecentDestinations.
  private final RoomDatabase __db;

  // Binds the six entity fields in the column order named by the insert query.
  private final EntityInsertionAdapter<RecentDestinationEntity> __insertionAdapterOfRecentDestinationEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteRecentDestination;

  public RecentDestinationDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecentDestinationEntity = new EntityInsertionAdapter<RecentDestinationEntity>(__db) {
      @Override
      protected String createQuery() {
        // Example: saving id "x" again with a newer timestamp replaces its row, which moves it to
        // the top of getRecentDestinations.
        return "INSERT OR REPLACE INTO `recent_destinations` (`id`,`title`,`address`,`latitude`,`longitude`,`timestamp`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final RecentDestinationEntity entity) {
        // Bind positions 1 to 6 follow the column list in the query; every column is NOT NULL.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getTitle());
        statement.bindString(3, entity.getAddress());
        statement.bindDouble(4, entity.getLatitude());
        statement.bindDouble(5, entity.getLongitude());
        // The timestamp is stored as a long, and the list ordering depends on this value.
        statement.bindLong(6, entity.getTimestamp());
      }
    };
    this.__preparedStmtOfDeleteRecentDestination = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM recent_destinations WHERE id = ?";
      }
    };
  }

  @Override
  public Object insertRecentDestination(final RecentDestinationEntity destination,
      final Continuation<? super Unit> $completion) {
    // The true flag asks Room to treat this call as a transaction; the begin and end calls below
    // wrap the insert itself.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls
          // back.
          __insertionAdapterOfRecentDestinationEntity.insert(destination);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteRecentDestination(final String id,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The shared statement is reused across calls, so it is released even when the delete
        // throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRecentDestination.acquire();
        // The query has a single placeholder, so id is bound at index 1.
        int _argIndex = 1;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // Deleting an id that is not stored changes zero rows and does not throw.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteRecentDestination.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<RecentDestinationEntity>> getRecentDestinations() {
    final String _sql = "SELECT * FROM recent_destinations ORDER BY timestamp DESC";
    // The query takes no arguments, so it is acquired with zero bind slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means no transaction. Because the table list names recent_destinations, the flow runs
    // the callable again after every insert or delete above.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"recent_destinations"}, new Callable<List<RecentDestinationEntity>>() {
      @Override
      public List<RecentDestinationEntity> call() throws Exception {
        // The cursor is closed in the finally block even if a column lookup throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getColumnIndexOrThrow fails at once if the table lacks a column, rather than reading
          // the wrong index.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          // An empty table yields an empty list, never null.
          final List<RecentDestinationEntity> _result = new ArrayList<RecentDestinationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final RecentDestinationEntity _item = new RecentDestinationEntity(_tmpId,_tmpTitle,_tmpAddress,_tmpLatitude,_tmpLongitude,_tmpTimestamp);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is released only when this Callable is finalized, so it stays valid for
      // every re-query the flow makes.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // This DAO needs no type converters, and BelmeVioDatabase_Impl.getRequiredTypeConverters reads
  // this list.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
