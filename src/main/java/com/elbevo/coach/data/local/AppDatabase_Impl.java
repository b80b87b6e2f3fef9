/*
 * Opens and checks the app's SQLite file for the laps table and the two favorites tables.
 * createOpenHelper wraps a RoomOpenHelper delegate that creates, drops and validates the tables
 * and relays open events, with schema version 3. IDENTITY_HASH is stored in room_master_table so
 * that later opens can tell whether the file matches this schema. TABLES feeds the drop loop, the
 * invalidation tracker and clearAllTables, so adding a table means updating TABLES, CREATE_TABLES
 * and the validation list together. Each DAO is created lazily, once per database instance.
 */
package com.elbevo.coach.data.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of AppDatabase (version 3: laps, favorite_events, favorite_pilots), written
 * in the form Room's processor gives; Room.databaseBuilder finds it by this name.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Passed as both the identity hash and the legacy hash, and written into room_master_table. It
   * has to change whenever any table's columns change; otherwise an old file would be taken as
   * already matching the new schema.
   */
  private static final String IDENTITY_HASH = "7d3c2f6a9e1b4c58a0f2d6e8b1c4a937";

  /** The create statements of the three tables, column for column as the entities declare them. */
  private static final String[] CREATE_TABLES = {
      "CREATE TABLE IF NOT EXISTS `laps` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventId` TEXT NOT NULL, `sessionName` TEXT NOT NULL, `pilotName` TEXT NOT NULL, `transponder` TEXT NOT NULL, `lapNumber` INTEGER NOT NULL, `lapTimeSec` REAL NOT NULL, `timestamp` INTEGER NOT NULL)",
      "CREATE TABLE IF NOT EXISTS `favorite_events` (`eventId` TEXT NOT NULL, `name` TEXT NOT NULL, `organizer` TEXT NOT NULL, `location` TEXT NOT NULL, `country` TEXT NOT NULL, `dayFrom` TEXT NOT NULL, `monthFrom` TEXT NOT NULL, `yearFrom` TEXT NOT NULL, `savedAt` INTEGER NOT NULL, PRIMARY KEY(`eventId`))",
      "CREATE TABLE IF NOT EXISTS `favorite_pilots` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `transponder` TEXT NOT NULL, `club` TEXT NOT NULL, `savedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
  };

  /**
   * Read by the drop loop, the invalidation tracker and clearAllTables. None of these tables
   * declares a foreign key, so the order of the names has no effect on dropping or deleting.
   */
  private static final String[] TABLES = {"laps", "favorite_events", "favorite_pilots"};

  /**
   * Volatile so that the double-checked lazy creation in the accessors publishes a fully built DAO
   * to other threads.
   */
  private volatile LapDao _lapDao;

  private volatile FavoriteEventDao _favoriteEventDao;

  private volatile FavoritePilotDao _favoritePilotDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The 3 passed to Delegate is the schema version. RoomOpenHelper calls createAllTables on a
    // new file and onValidateSchema after migrating to that version.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        for (String _sql : CREATE_TABLES) {
          db.execSQL(_sql);
        }
        // room_master_table holds a single row with the hash, which later opens compare against
        // IDENTITY_HASH. INSERT OR REPLACE keeps it a single row if this runs again.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Drops every table named in TABLES, then tells registered callbacks that the data was
        // destroyed. This runs when no migration path exists and destructive fallback is allowed.
        for (String _table : TABLES) {
          db.execSQL("DROP TABLE IF EXISTS `" + _table + "`");
        }
        // mCallbacks is null when no callbacks were registered with the builder, hence this check
        // here and in onCreate and onOpen.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // Stores the open database for the base class, then initialises the invalidation tracker
        // on it so that Flow queries are told of table changes.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        // Clears full-text-search sync triggers ahead of any migration; none of these three tables
        // is an FTS table.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      /** After a migration, each table must read back exactly as the entity declares it. */
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // The expected layout of each table. Every column is NOT NULL, and the primary-key
        // position is 1 on the key column and 0 on the others. For example, laps.id is INTEGER
        // with position 1 and lapTimeSec is REAL with position 0.
        final TableInfo[] _expected = {
            table("laps", column("id", "INTEGER", 1), column("eventId", "TEXT", 0),
                column("sessionName", "TEXT", 0), column("pilotName", "TEXT", 0),
                column("transponder", "TEXT", 0), column("lapNumber", "INTEGER", 0),
                column("lapTimeSec", "REAL", 0), column("timestamp", "INTEGER", 0)),
            table("favorite_events", column("eventId", "TEXT", 1), column("name", "TEXT", 0),
                column("organizer", "TEXT", 0), column("location", "TEXT", 0),
                column("country", "TEXT", 0), column("dayFrom", "TEXT", 0),
                column("monthFrom", "TEXT", 0), column("yearFrom", "TEXT", 0),
                column("savedAt", "INTEGER", 0)),
            table("favorite_pilots", column("id", "TEXT", 1), column("name", "TEXT", 0),
                column("transponder", "TEXT", 0), column("club", "TEXT", 0),
                column("savedAt", "INTEGER", 0)),
        };
        for (TableInfo _info : _expected) {
          final TableInfo _existing = TableInfo.read(db, _info.name);
          // TableInfo equality compares columns, foreign keys and indices. The first table that
          // differs stops validation, and the message prints expected against found so the
          // mismatch can be read off.
          if (!_info.equals(_existing)) {
            return new RoomOpenHelper.ValidationResult(false, _info.name + ".\n Expected:\n" + _info + "\n Found:\n" + _existing);
          }
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The file name comes from the builder config. The callback above drives creation, migration
    // and validation when the helper first opens the file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  /**
   * Every column built here is NOT NULL with no default value. primaryKeyPosition is 1-based for
   * key columns and 0 for all the rest.
   */
  private static TableInfo.Column column(final String name, final String type, final int primaryKeyPosition) {
    return new TableInfo.Column(name, type, true, primaryKeyPosition, null, TableInfo.CREATED_FROM_ENTITY);
  }

  /**
   * Columns are keyed by name, so the order of the arguments does not affect equality. No table
   * has foreign keys or indices, so both sets stay empty.
   */
  private static TableInfo table(final String name, final TableInfo.Column... columns) {
    final HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(columns.length);
    for (TableInfo.Column _column : columns) {
      _columns.put(_column.name, _column);
    }
    return new TableInfo(name, _columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no FTS shadow tables and no views, so the tracker
    // watches only the three names in TABLES.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, TABLES);
  }

  @Override
  public void clearAllTables() {
    // The base class throws if this is called on the main thread, because deleting every row is
    // blocking work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes share one transaction, so either every table is emptied or none is.
      super.beginTransaction();
      for (String _table : TABLES) {
        _db.execSQL("DELETE FROM `" + _table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs in finally, so it happens even if a delete fails. The WAL checkpoint writes
      // pending pages back to the main file, and VACUUM then shrinks the file. VACUUM runs only
      // when no outer transaction is still open, because it cannot run inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO class maps to the converter list its implementation reports; FavoriteEventDao_Impl
    // reports none.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(LapDao.class, LapDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FavoriteEventDao.class, FavoriteEventDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FavoritePilotDao.class, FavoritePilotDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations are declared here, so both the spec set and the migration list below are
    // empty.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public LapDao lapDao() {
    // Double-checked locking: the first check keeps the common path free of the lock, and the
    // second check inside the lock stops two threads from both creating a DAO. The same pattern
    // guards the other two accessors.
    if (_lapDao == null) {
      synchronized (this) {
        if (_lapDao == null) {
          _lapDao = new LapDao_Impl(this);
        }
      }
    }
    return _lapDao;
  }

  @Override
  public FavoriteEventDao favoriteEventDao() {
    if (_favoriteEventDao == null) {
      synchronized (this) {
        if (_favoriteEventDao == null) {
          _favoriteEventDao = new FavoriteEventDao_Impl(this);
        }
      }
    }
    return _favoriteEventDao;
  }

  @Override
  public FavoritePilotDao favoritePilotDao() {
    if (_favoritePilotDao == null) {
      synchronized (this) {
        if (_favoritePilotDao == null) {
          _favoritePilotDao = new FavoritePilotDao_Impl(this);
        }
      }
    }
    return _favoritePilotDao;
  }
}
