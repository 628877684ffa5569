/*
 * Room's implementation of AppDatabase for the ecg_info and user tables. createOpenHelper wires in
 * a delegate that SQLite calls as the file opens: it creates the tables on a new file, checks
 * their shape against the entities on each open, and starts invalidation tracking.
 * createInvalidationTracker names the two tables watched for changes. clearAllTables empties both
 * at once, and the DAO getters build each DAO on first use and then keep returning that same one.
 */
package com.talvalia.emayecgmonitor.repository;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // volatile so the unlocked first check in ecgInfoDao sees either null or a fully built DAO;
  // _userDao below is read the same way.
  private volatile EcgInfoDao _ecgInfoDao;

  private volatile UserDao _userDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The identity hash is the MD5 of the two CREATE TABLE statements below. RoomOpenHelper stores
    // it in room_master_table on create and checks it on every open, so it must change with them.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS makes a rerun harmless. AUTOINCREMENT ids grow past the highest ever used,
        // so the ids of deleted rows are not handed out again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ecg_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `user_id` INTEGER, `time` TEXT, `hr` INTEGER, `duration` INTEGER, `result` TEXT, `remark` TEXT, `is_exist` INTEGER, `metadata` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `nickname` TEXT, `gender` TEXT, `birthday` TEXT, `height` INTEGER, `weight` INTEGER)");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs when a migration falls back to wiping the data: both tables are dropped, then the
        // callbacks are told.
        _db.execSQL("DROP TABLE IF EXISTS `ecg_info`");
        _db.execSQL("DROP TABLE IF EXISTS `user`");
        // mCallbacks holds the callbacks added on the builder; AppDatabase.getInstance adds none,
        // so each of these loops has nothing to call.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs once, right after createAllTables, on a file that had no tables.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The tracker is set up on this connection at each open, so changes to ecg_info and user
        // can be reported to observers.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes the sync triggers Room keeps for FTS tables before any migration runs; neither
        // table here is an FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsEcgInfo = new HashMap<String, TableInfo.Column>(9);
        // The arguments are column name, SQL type, not-null (false for every column, matching the
        // nullable columns above), primary-key position (1 only for id, 0 elsewhere) and default
        // value (none).
        _columnsEcgInfo.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgInfo.put("user_id", new TableInfo.Column("user_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgInfo.put("time", new TableInfo.Column("time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgInfo.put("hr", new TableInfo.Column("hr", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgInfo.put("duration", new TableInfo.Column("duration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgInfo.put("result", new TableInfo.Column("result", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgInfo.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgInfo.put("is_exist", new TableInfo.Column("is_exist", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgInfo.put("metadata", new TableInfo.Column("metadata", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEcgInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEcgInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEcgInfo = new TableInfo("ecg_info", _columnsEcgInfo, _foreignKeysEcgInfo, _indicesEcgInfo);
        final TableInfo _existingEcgInfo = TableInfo.read(_db, "ecg_info");
        // A false result makes RoomOpenHelper refuse the open, with this message giving the
        // expected and the found shape.
        if (! _infoEcgInfo.equals(_existingEcgInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "ecg_info(com.talvalia.emayecgmonitor.repository.EcgInfo).\n"
                  + " Expected:\n" + _infoEcgInfo + "\n"
                  + " Found:\n" + _existingEcgInfo);
        }
        // The user table is checked the same way, and only after ecg_info has matched.
        final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(6);
        _columnsUser.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("nickname", new TableInfo.Column("nickname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("gender", new TableInfo.Column("gender", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("birthday", new TableInfo.Column("birthday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("height", new TableInfo.Column("height", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("weight", new TableInfo.Column("weight", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUser = new TableInfo("user", _columnsUser, _foreignKeysUser, _indicesUser);
        final TableInfo _existingUser = TableInfo.read(_db, "user");
        if (! _infoUser.equals(_existingUser)) {
          return new RoomOpenHelper.ValidationResult(false, "user(com.talvalia.emayecgmonitor.repository.User).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a4616edaa32140edee36d601a08275fb", "a4616edaa32140edee36d601a08275fb");
    // The file name is the one AppDatabase.getInstance gave the builder, and the factory comes
    // from the builder's configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps stay empty and only the two named
    // tables are tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ecg_info","user");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries, which
    // AppDatabase.getInstance does not.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ecg_info`");
      _db.execSQL("DELETE FROM `user`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint moves the changes into the main file.
      // VACUUM then shrinks the file, but only when no outer transaction is still open, because
      // SQLite cannot vacuum inside one, e.g. when this is called within runInTransaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public EcgInfoDao ecgInfoDao() {
    // This fast path skips the lock once the DAO exists; the check is repeated under the lock, so
    // two first callers still share one EcgInfoDao_Impl.
    if (_ecgInfoDao != null) {
      return _ecgInfoDao;
    } else {
      synchronized(this) {
        if(_ecgInfoDao == null) {
          _ecgInfoDao = new EcgInfoDao_Impl(this);
        }
        return _ecgInfoDao;
      }
    }
  }

  @Override
  public UserDao userDao() {
    // Same two-step check as ecgInfoDao, here for the one UserDao_Impl.
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }
}
