/*
 * Stores and reads bus routes and their stops in a Room database. The constructor builds one
 * insertion adapter per table, and both share the single RoomDatabase. The suspend insert methods
 * run those adapters inside one transaction through CoroutinesRoom.execute. Reads come in two
 * forms: a Flow that re-runs its query whenever its watched table changes, and a one-shot suspend
 * lookup of a single route.
 */
package cl.belmevio.core.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import cl.belmevio.core.database.entity.BusRouteEntity;
import cl.belmevio.core.database.entity.BusStopEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RedBusDao_Impl implements RedBusDao {
  // Every query, adapter and transaction in this class goes through this one database instance.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BusRouteEntity> __insertionAdapterOfBusRouteEntity;

  private final EntityInsertionAdapter<BusStopEntity> __insertionAdapterOfBusStopEntity;

  public RedBusDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE means a row that conflicts on a unique key, such as an existing primary
    // key, replaces the stored row instead of failing the insert.
    this.__insertionAdapterOfBusRouteEntity = new EntityInsertionAdapter<BusRouteEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `bus_routes` (`routeId`,`serviceCode`,`destinationName`,`direction`,`colorHex`,`polylineJson`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final BusRouteEntity entity) {
        // Bind positions 1 to 6 must follow the column order written in createQuery. Every column
        // goes through bindString, which rejects null, so these getters must return non-null
        // strings.
        statement.bindString(1, entity.getRouteId());
        statement.bindString(2, entity.getServiceCode());
        statement.bindString(3, entity.getDestinationName());
        statement.bindString(4, entity.getDirection());
        statement.bindString(5, entity.getColorHex());
        statement.bindString(6, entity.getPolylineJson());
      }
    };
    // Same replace-on-conflict insert for stops, with eight columns bound by position in the order
    // listed in the query.
    this.__insertionAdapterOfBusStopEntity = new EntityInsertionAdapter<BusStopEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `bus_stops` (`id`,`stopCode`,`routeId`,`sequenceNumber`,`stopName`,`streetName`,`latitude`,`longitude`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final BusStopEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getStopCode());
        statement.bindString(3, entity.getRouteId());
        // sequenceNumber is stored as an integer column and read back with getInt in
        // getStopsForRoute.
        statement.bindLong(4, entity.getSequenceNumber());
        statement.bindString(5, entity.getStopName());
        statement.bindString(6, entity.getStreetName());
        // Coordinates are stored as REAL values, matching the getDouble reads below.
        statement.bindDouble(7, entity.getLatitude());
        statement.bindDouble(8, entity.getLongitude());
      }
    };
  }

  @Override
  public Object insertRoutes(final List<BusRouteEntity> routes,
      final Continuation<? super Unit> $completion) {
    // The true flag asks Room to run the block as a transaction, off the caller's thread, and
    // resumes the coroutine once it finishes.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The explicit transaction makes the whole list atomic. If any row throws, endTransaction
        // runs without the success mark, so every row from this call is rolled back. An empty list
        // commits nothing.
        __db.beginTransaction();
        try {
          __insertionAdapterOfBusRouteEntity.insert(routes);
          // This must run before endTransaction in the finally block, or the inserts are rolled
          // back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertStops(final List<BusStopEntity> stops,
      final Continuation<? super Unit> $completion) {
    // Same atomic-batch pattern as insertRoutes, applied to the stops table.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfBusStopEntity.insert(stops);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<BusRouteEntity>> getAllRoutes() {
    final String _sql = "SELECT * FROM bus_routes ORDER BY serviceCode ASC";
    // The statement has no arguments and is acquired once for the life of the Flow. Each re-run of
    // the query reuses it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Only writes to bus_routes invalidate this Flow. Each such write re-runs the callable and
    // emits a fresh list sorted by serviceCode.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"bus_routes"}, new Callable<List<BusRouteEntity>>() {
      @Override
      public List<BusRouteEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name on each run, so the column order that SELECT *
          // returns does not matter. A missing column throws.
          final int _cursorIndexOfRouteId = CursorUtil.getColumnIndexOrThrow(_cursor, "routeId");
          final int _cursorIndexOfServiceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceCode");
          final int _cursorIndexOfDestinationName = CursorUtil.getColumnIndexOrThrow(_cursor, "destinationName");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfColorHex = CursorUtil.getColumnIndexOrThrow(_cursor, "colorHex");
          final int _cursorIndexOfPolylineJson = CursorUtil.getColumnIndexOrThrow(_cursor, "polylineJson");
          // The list is presized from the row count. An empty table emits an empty list, never
          // null.
          final List<BusRouteEntity> _result = new ArrayList<BusRouteEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _tmpRouteId;
            _tmpRouteId = _cursor.getString(_cursorIndexOfRouteId);
            final String _tmpServiceCode;
            _tmpServiceCode = _cursor.getString(_cursorIndexOfServiceCode);
            final String _tmpDestinationName;
            _tmpDestinationName = _cursor.getString(_cursorIndexOfDestinationName);
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpColorHex;
            _tmpColorHex = _cursor.getString(_cursorIndexOfColorHex);
            final String _tmpPolylineJson;
            _tmpPolylineJson = _cursor.getString(_cursorIndexOfPolylineJson);
            final BusRouteEntity _item = new BusRouteEntity(_tmpRouteId,_tmpServiceCode,_tmpDestinationName,_tmpDirection,_tmpColorHex,_tmpPolylineJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement cannot be released in the finally block because later emissions reuse it, so
      // it goes back to the pool only when this callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getRouteById(final String routeId,
      final Continuation<? super BusRouteEntity> $completion) {
    // LIMIT 1 caps the result at one row even if several rows share the routeId.
    final String _sql = "SELECT * FROM bus_routes WHERE routeId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, routeId);
    // The signal lets cancelling the calling coroutine abort a query that is still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<BusRouteEntity>() {
      @Override
      public BusRouteEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRouteId = CursorUtil.getColumnIndexOrThrow(_cursor, "routeId");
          final int _cursorIndexOfServiceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceCode");
          final int _cursorIndexOfDestinationName = CursorUtil.getColumnIndexOrThrow(_cursor, "destinationName");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfColorHex = CursorUtil.getColumnIndexOrThrow(_cursor, "colorHex");
          final int _cursorIndexOfPolylineJson = CursorUtil.getColumnIndexOrThrow(_cursor, "polylineJson");
          final BusRouteEntity _result;
          // When no row matches, moveToFirst returns false and the method resumes with null.
          if (_cursor.moveToFirst()) {
            final String _tmpRouteId;
            _tmpRouteId = _cursor.getString(_cursorIndexOfRouteId);
            final String _tmpServiceCode;
            _tmpServiceCode = _cursor.getString(_cursorIndexOfServiceCode);
            final String _tmpDestinationName;
            _tmpDestinationName = _cursor.getString(_cursorIndexOfDestinationName);
            final String _tmpDirection;
            _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            final String _tmpColorHex;
            _tmpColorHex = _cursor.getString(_cursorIndexOfColorHex);
            final String _tmpPolylineJson;
            _tmpPolylineJson = _cursor.getString(_cursorIndexOfPolylineJson);
            _result = new BusRouteEntity(_tmpRouteId,_tmpServiceCode,_tmpDestinationName,_tmpDirection,_tmpColorHex,_tmpPolylineJson);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // This lookup runs only once, so unlike the Flow queries the statement is released here,
          // right after use.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<BusStopEntity>> getStopsForRoute(final String routeId) {
    // Ordering by sequenceNumber returns the stops of one route in their sequence order.
    final String _sql = "SELECT * FROM bus_stops WHERE routeId = ? ORDER BY sequenceNumber ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // routeId is bound once, when the method is called, so the returned Flow always queries that
    // same route.
    _statement.bindString(_argIndex, routeId);
    // Only changes to bus_stops re-run this query. Writes that touch only bus_routes do not emit.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"bus_stops"}, new Callable<List<BusStopEntity>>() {
      @Override
      public List<BusStopEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStopCode = CursorUtil.getColumnIndexOrThrow(_cursor, "stopCode");
          final int _cursorIndexOfRouteId = CursorUtil.getColumnIndexOrThrow(_cursor, "routeId");
          final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
          final int _cursorIndexOfStopName = CursorUtil.getColumnIndexOrThrow(_cursor, "stopName");
          final int _cursorIndexOfStreetName = CursorUtil.getColumnIndexOrThrow(_cursor, "streetName");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final List<BusStopEntity> _result = new ArrayList<BusStopEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStopCode;
            _tmpStopCode = _cursor.getString(_cursorIndexOfStopCode);
            final String _tmpRouteId;
            _tmpRouteId = _cursor.getString(_cursorIndexOfRouteId);
            final int _tmpSequenceNumber;
            // getInt narrows the stored integer. Values beyond int range would not survive the
            // round trip.
            _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
            final String _tmpStopName;
            _tmpStopName = _cursor.getString(_cursorIndexOfStopName);
            final String _tmpStreetName;
            _tmpStreetName = _cursor.getString(_cursorIndexOfStreetName);
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            final BusStopEntity _item = new BusStopEntity(_tmpId,_tmpStopCode,_tmpRouteId,_tmpSequenceNumber,_tmpStopName,_tmpStreetName,_tmpLatitude,_tmpLongitude);
            _result.add(_item);
          }
          return _result;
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

  // No type converters are needed: every column maps directly to a String, int or double.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
