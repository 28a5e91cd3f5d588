/*
 * Opens the SQLite file behind BelmeVioDatabase and manages its three tables: recent_destinations,
 * bus_routes and bus_stops. createOpenHelper builds a RoomOpenHelper delegate that creates the
 * tables in a new file, checks each table read back from an opened file against the expected
 * columns, and starts change tracking on every open. The invalidation tracker watches those same
 * three table names, and Room-backed flows such as getRecentDestinations use it to re-query after
 * writes. Each DAO is created lazily on first request and then shared by all callers of this
 * database.
 */
package cl.belmevio.core.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import cl.belmevio.core.database.dao.RecentDestinationDao;
import cl.belmevio.core.database.dao.RecentDestinationDao_Impl;
import cl.belmevio.core.database.dao.RedBusDao;
import cl.belmevio.core.database.dao.RedBusDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements BelmeVioDatabase. The identity hash stored in room_master_table must match the one
 * passed to RoomOpenHelper, or opening an existing file fails.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BelmeVioDatabase_Impl extends BelmeVioDatabase {
  // Created on first call to recentDestinationDao(). It is volatile so the unlocked null check
  // there sees a fully built instance.
  private volatile RecentDestinationDao _recentDestinationDao;

  // Created on first call to redBusDao(), under the same pattern as _recentDestinationDao.
  private volatile RedBusDao _redBusDao;

  // Room uses the helper returned here to open and create the file; all schema work goes through
  // the callback built below.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // 1 is the schema version stored in the file. This class supplies no migrations, since
    // getAutoMigrations returns an empty list.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // The column types and NOT NULL flags here must match the TableInfo columns in
        // onValidateSchema. Otherwise a file this method just created would fail validation on its
        // next open.
        db.execSQL("CREATE TABLE IF NOT EXISTS `recent_destinations` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `address` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // In bus_stops, routeId is a plain column with no foreign key or index, so removing a
        // route row does not touch its stops.
        db.execSQL("CREATE TABLE IF NOT EXISTS `bus_routes` (`routeId` TEXT NOT NULL, `serviceCode` TEXT NOT NULL, `destinationName` TEXT NOT NULL, `direction` TEXT NOT NULL, `colorHex` TEXT NOT NULL, `polylineJson` TEXT NOT NULL, PRIMARY KEY(`routeId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `bus_stops` (`id` TEXT NOT NULL, `stopCode` TEXT NOT NULL, `routeId` TEXT NOT NULL, `sequenceNumber` INTEGER NOT NULL, `stopName` TEXT NOT NULL, `streetName` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, PRIMARY KEY(`id`))");
        // room_master_table holds the identity hash that is checked on later opens.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Because the row id is fixed and the insert is INSERT OR REPLACE, the table keeps one row
        // however often this runs.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '298ea5dfe3f63935fdba3a616023cfa3')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Only the three entity tables are dropped. room_master_table stays, and its row is
        // overwritten the next time createAllTables runs.
        db.execSQL("DROP TABLE IF EXISTS `recent_destinations`");
        db.execSQL("DROP TABLE IF EXISTS `bus_routes`");
        db.execSQL("DROP TABLE IF EXISTS `bus_stops`");
      }

      // Nothing runs after first creation beyond the table creation in createAllTables.
      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
      }

      // Runs on every open, whether the file is new or existing. It keeps the handle in mDatabase
      // and then sets up change tracking on that same database.
      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        // Runs before any migration step and removes full-text-search sync triggers; this schema
        // creates none.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      // Returning a false result makes the open fail with the message built below instead of using
      // a mismatched file.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Each table read back from the file must equal the schema the entities declare.
        final HashMap<String, TableInfo.Column> _columnsRecentDestinations = new HashMap<String, TableInfo.Column>(6);
        // The TableInfo.Column arguments are name, SQL type, notNull, primary key position and
        // default. For example, id is TEXT, NOT NULL, position 1 (the only key column) and has no
        // default, while the other columns use position 0 because they are not in the key.
        _columnsRecentDestinations.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecentDestinations.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecentDestinations.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecentDestinations.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecentDestinations.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecentDestinations.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty foreign key and index sets mean the file must have none on this table either, so
        // an index added to the file by hand fails the comparison.
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecentDestinations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecentDestinations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRecentDestinations = new TableInfo("recent_destinations", _columnsRecentDestinations, _foreignKeysRecentDestinations, _indicesRecentDestinations);
        // TableInfo.read gets the file's actual layout. A missing table reads back with no columns
        // and so fails the equality check.
        final TableInfo _existingRecentDestinations = TableInfo.read(db, "recent_destinations");
        if (!_infoRecentDestinations.equals(_existingRecentDestinations)) {
          // The message names the table, its entity class, and the expected and found layouts, so
          // a mismatch can be traced to one entity.
          return new RoomOpenHelper.ValidationResult(false, "recent_destinations(cl.belmevio.core.database.entity.RecentDestinationEntity).\n"
                  + " Expected:\n" + _infoRecentDestinations + "\n"
                  + " Found:\n" + _existingRecentDestinations);
        }
        // bus_routes gets the same check: six NOT NULL columns, with routeId as the only key
        // column.
        final HashMap<String, TableInfo.Column> _columnsBusRoutes = new HashMap<String, TableInfo.Column>(6);
        _columnsBusRoutes.put("routeId", new TableInfo.Column("routeId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBusRoutes.put("serviceCode", new TableInfo.Column("serviceCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBusRoutes.put("destinationName", new TableInfo.Column("destinationName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBusRoutes.put("direction", new TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBusRoutes.put("colorHex", new TableInfo.Column("colorHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBusRoutes.put("polylineJson", new TableInfo.Column("polylineJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBusRoutes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBusRoutes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBusRoutes = new TableInfo("bus_routes", _columnsBusRoutes, _foreignKeysBusRoutes, _indicesBusRoutes);
        final TableInfo _existingBusRoutes = TableInfo.read(db, "bus_routes");
        if (!_infoBusRoutes.equals(_existingBusRoutes)) {
          return new RoomOpenHelper.ValidationResult(false, "bus_routes(cl.belmevio.core.database.entity.BusRouteEntity).\n"
                  + " Expected:\n" + _infoBusRoutes + "\n"
                  + " Found:\n" + _existingBusRoutes);
        }
        // bus_stops is checked with eight columns. sequenceNumber must be INTEGER, so ordering
        // stops by it is numeric.
        final HashMap<String, TableInfo.Column> _columnsBusStops = new HashMap<String, TableInfo.Column>(8);
        _columnsBusStops.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBusStops.put("stopCode", new TableInfo.Column("stopCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBusStops.put("routeId", new TableInfo.Column("routeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBusStops.put("sequenceNumber", new TableInfo.Column("sequenceNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBusStops.put("stopName", new TableInfo.Column("stopName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBusStops.put("streetName", new TableInfo.Column("streetName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBusStops.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBusStops.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBusStops = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBusStops = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBusStops = new TableInfo("bus_stops", _columnsBusStops, _foreignKeysBusStops, _indicesBusStops);
        final TableInfo _existingBusStops = TableInfo.read(db, "bus_stops");
        if (!_infoBusStops.equals(_existingBusStops)) {
          return new RoomOpenHelper.ValidationResult(false, "bus_stops(cl.belmevio.core.database.entity.BusStopEntity).\n"
                  + " Expected:\n" + _infoBusStops + "\n"
                  + " Found:\n" + _existingBusStops);
        }
        // Reached only after all three tables have matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "298ea5dfe3f63935fdba3a616023cfa3", "298ea5dfe3f63935fdba3a616023cfa3");
    // The file opened is the one named config.name, and the helper factory taken from config
    // builds the helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no FTS shadow tables and no views to link to base
    // tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // A write to any of these three tables notifies observers. A table left out of this list would
    // not refresh flows that query it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "recent_destinations","bus_routes","bus_stops");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread before any SQL runs.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // All three deletes share one transaction, so either all three tables are emptied or none is.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `recent_destinations`");
      _db.execSQL("DELETE FROM `bus_routes`");
      _db.execSQL("DELETE FROM `bus_stops`");
      super.setTransactionSuccessful();
    } finally {
      // If setTransactionSuccessful was not reached, endTransaction rolls back the deletes.
      super.endTransaction();
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO to the converter classes it reports needing, so Room can check that they are
    // supplied.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(RecentDestinationDao.class, RecentDestinationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RedBusDao.class, RedBusDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> specs) {
    // No automatic migrations exist for version 1.
    return new ArrayList<Migration>();
  }

  @Override
  public RecentDestinationDao recentDestinationDao() {
    // The fast path skips the lock once the DAO exists. Inside the lock the null check is
    // repeated, so two threads racing here still end up with one shared instance.
    if (_recentDestinationDao != null) return _recentDestinationDao;
    synchronized (this) {
      if (_recentDestinationDao == null) _recentDestinationDao = new RecentDestinationDao_Impl(this);
      return _recentDestinationDao;
    }
  }

  @Override
  public RedBusDao redBusDao() {
    // Uses the same double-checked creation as recentDestinationDao.
    if (_redBusDao != null) return _redBusDao;
    synchronized (this) {
      if (_redBusDao == null) _redBusDao = new RedBusDao_Impl(this);
      return _redBusDao;
    }
  }
}
