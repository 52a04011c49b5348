/*
 * Provides the concrete Room database. Its open helper creates the EqEntity table and Room's
 * bookkeeping table, and on open checks that the on-disk schema matches the expected columns. It
 * passes create, open and destructive-migration events on to registered callbacks. It also
 * registers EqEntity with the invalidation tracker, empties the table in clearAllTables, and hands
 * out one lazily built EqDao_Impl per database object.
 */
package com.melvitix.audiocontrol.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EqDatabase_Impl extends EqDatabase {
  // volatile so that the unlocked first check in getEqDao sees a fully built DAO published by
  // another thread.
  private volatile EqDao _eqDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 given to the Delegate is the schema version and matches @Database(version = 1). The
    // first hash string passed after the delegate equals the value written into room_master_table
    // when the tables are created.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every column is a NOT NULL INTEGER, including the boolean mChoosing. mId is the primary
        // key that the DAO's replace and update statements depend on.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `EqEntity` (`mId` INTEGER NOT NULL, `mChoosing` INTEGER NOT NULL, `mModelNum` INTEGER NOT NULL, `overall` INTEGER NOT NULL, `mKhz0` INTEGER NOT NULL, `mKhz500` INTEGER NOT NULL, `mKhz1000` INTEGER NOT NULL, `mKhz1500` INTEGER NOT NULL, `mKhz2000` INTEGER NOT NULL, `mKhz2500` INTEGER NOT NULL, `mKhz3000` INTEGER NOT NULL, `mKhz3500` INTEGER NOT NULL, `mKhz4000` INTEGER NOT NULL, `mKhz4500` INTEGER NOT NULL, `mKhz5000` INTEGER NOT NULL, `mKhz5500` INTEGER NOT NULL, `mKhz6000` INTEGER NOT NULL, `mKhz6500` INTEGER NOT NULL, `mKhz7000` INTEGER NOT NULL, `mKhz7500` INTEGER NOT NULL, `mKhz8000` INTEGER NOT NULL, `mVolume` INTEGER NOT NULL, PRIMARY KEY(`mId`))");
        // Room's bookkeeping table stores the schema hash so that a later open can detect a
        // changed schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c452f54bf5ea412f8c73ac70ab344f79')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // On this destructive path all rows are lost, and registered callbacks are told through
        // onDestructiveMigration.
        _db.execSQL("DROP TABLE IF EXISTS `EqEntity`");
        // The null check covers a database built with no callbacks; the same check guards onCreate
        // and onOpen.
        if (mCallbacks != null) {
          for (int i = 0, size = mCallbacks.size(); i < size; i++) {
            mCallbacks.get(i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int i = 0, size = mCallbacks.size(); i < size; i++) {
            mCallbacks.get(i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker is initialised on this connection and
        // before user callbacks run, so both see an open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int i = 0, size = mCallbacks.size(); i < size; i++) {
            mCallbacks.get(i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Drops full-text-search sync triggers before migrating. This schema declares no FTS
        // tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The expected schema has 22 columns, each INTEGER and non-null. Only mId has primary-key
        // position 1, and every other column has 0.
        final HashMap<String, TableInfo.Column> _columnsEqEntity = new HashMap<String, TableInfo.Column>(22);
        _columnsEqEntity.put("mId", new TableInfo.Column("mId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqEntity.put("mChoosing", new TableInfo.Column("mChoosing", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqEntity.put("mModelNum", new TableInfo.Column("mModelNum", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqEntity.put("overall", new TableInfo.Column("overall", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqEntity.put("mKhz0", new TableInfo.Column("mKhz0", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqEntity.put("mKhz500", new TableInfo.Column("mKhz500", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqEntity.put("mKhz1000", new TableInfo.Column("mKhz1000", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqEntity.put("mKhz1500", new TableInfo.Column("mKhz1500", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqEntity.put("mKhz2000", new TableInfo.Column("mKhz2000", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqEntity.put("mKhz2500", new TableInfo.Column("mKhz2500", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqEntity.put("mKhz3000", new TableInfo.Column("mKhz3000", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqEntity.put("mKhz3500", new TableInfo.Column("mKhz3500", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqEntity.put("mKhz4000", new TableInfo.Column("mKhz4000", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqEntity.put("mKhz4500", new TableInfo.Column("mKhz4500", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqEntity.put("mKhz5000", new TableInfo.Column("mKhz5000", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqEntity.put("mKhz5500", new TableInfo.Column("mKhz5500", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqEntity.put("mKhz6000", new TableInfo.Column("mKhz6000", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqEntity.put("mKhz6500", new TableInfo.Column("mKhz6500", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqEntity.put("mKhz7000", new TableInfo.Column("mKhz7000", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqEntity.put("mKhz7500", new TableInfo.Column("mKhz7500", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqEntity.put("mKhz8000", new TableInfo.Column("mKhz8000", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEqEntity.put("mVolume", new TableInfo.Column("mVolume", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEqEntity = new HashSet<TableInfo.ForeignKey>(0);
        // No foreign keys and no indices are expected for this table.
        final HashSet<TableInfo.Index> _indicesEqEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEqEntity = new TableInfo("EqEntity", _columnsEqEntity, _foreignKeysEqEntity, _indicesEqEntity);
        final TableInfo _existingEqEntity = TableInfo.read(_db, "EqEntity");
        // A mismatch in names, types, nullability or key positions returns an invalid result whose
        // message shows the expected and found tables side by side.
        if (! _infoEqEntity.equals(_existingEqEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "EqEntity(com.melvitix.audiocontrol.database.EqEntity).\n"
                  + " Expected:\n" + _infoEqEntity + "\n"
                  + " Found:\n" + _existingEqEntity);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c452f54bf5ea412f8c73ac70ab344f79", "20f994f531adae9d9cb3765077020582");
    // The file name comes from the builder, "eq.db" in DbHelper. The callback above drives
    // creation, validation and migration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only EqEntity is tracked, with no shadow tables or views, so writes to it notify observers
    // of that table.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "EqEntity");
  }

  @Override
  public void clearAllTables() {
    // Unlike the DAO calls, this refuses to run on the main thread, even though DbHelper allows
    // main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Removes the rows but keeps the table and its schema.
      _db.execSQL("DELETE FROM `EqEntity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint moves logged changes into the main file.
      // VACUUM runs only outside a transaction because SQLite rejects it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO to its converter list, which is empty here.
    _typeConvertersMap.put(EqDao.class, EqDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public EqDao getEqDao() {
    // Double-checked locking: once a DAO exists the fast path skips the lock, and the second null
    // check inside the lock stops two threads from each building one.
    if (_eqDao != null) {
      return _eqDao;
    } else {
      synchronized(this) {
        if(_eqDao == null) {
          _eqDao = new EqDao_Impl(this);
        }
        return _eqDao;
      }
    }
  }
}
