/*
 * Implements EcgInfoDao on a RoomDatabase. The constructor prepares an insertion adapter, an
 * update adapter and three reusable single-statement updates, all tied to the same database. Each
 * write runs between beginTransaction and endTransaction and commits only if
 * setTransactionSuccessful is reached, so an exception rolls the whole call back. Each read binds
 * its argument, runs through DBUtil.query, copies every cursor row into a new EcgInfo, then closes
 * the cursor and releases the statement in finally. Every method first calls
 * assertNotSuspendingTransaction.
 */
package com.talvalia.emayecgmonitor.repository;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EcgInfoDao_Impl implements EcgInfoDao {
  // Every adapter, shared statement and query in this class runs against this one database.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<EcgInfo> __insertionAdapterOfEcgInfo;

  private final EntityDeletionOrUpdateAdapter<EcgInfo> __updateAdapterOfEcgInfo;

  // A SharedSQLiteStatement compiles its SQL once for reuse; each acquire must be paired with a
  // release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteEcgInfoById;

  private final SharedSQLiteStatement __preparedStmtOfUpdateEcgInfoRemark;

  private final SharedSQLiteStatement __preparedStmtOfUpdateEcgInfoUserId;

  public EcgInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEcgInfo = new EntityInsertionAdapter<EcgInfo>(__db) {
      @Override
      public String createQuery() {
        // Because id is listed explicitly, a non-null id is inserted as given. A null id binds
        // NULL, so SQLite assigns a new rowid to the INTEGER PRIMARY KEY. OR ABORT makes a
        // duplicate id throw.
        return "INSERT OR ABORT INTO `ecg_info` (`id`,`user_id`,`time`,`hr`,`duration`,`result`,`remark`,`is_exist`,`metadata`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EcgInfo value) {
        // Placeholders are 1-based and follow the INSERT's column order. Each boxed field binds
        // NULL when null, because unboxing a null Integer for bindLong would throw
        // NullPointerException.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        if (value.userId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.userId);
        }
        if (value.time == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.time);
        }
        if (value.hr == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.hr);
        }
        if (value.duration == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.duration);
        }
        if (value.result == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.result);
        }
        if (value.remark == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.remark);
        }
        if (value.isExist == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.isExist);
        }
        if (value.metadata == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.metadata);
        }
      }
    };
    this.__updateAdapterOfEcgInfo = new EntityDeletionOrUpdateAdapter<EcgInfo>(__db) {
      @Override
      public String createQuery() {
        // Overwrites all nine columns of the row whose id matches; the tenth placeholder is the
        // WHERE key.
        return "UPDATE OR ABORT `ecg_info` SET `id` = ?,`user_id` = ?,`time` = ?,`hr` = ?,`duration` = ?,`result` = ?,`remark` = ?,`is_exist` = ?,`metadata` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EcgInfo value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        if (value.userId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.userId);
        }
        if (value.time == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.time);
        }
        if (value.hr == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.hr);
        }
        if (value.duration == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.duration);
        }
        if (value.result == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.result);
        }
        if (value.remark == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.remark);
        }
        if (value.isExist == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.isExist);
        }
        if (value.metadata == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.metadata);
        }
        // The id is bound a second time for the WHERE clause. A null id binds NULL, which matches
        // no row, since = NULL is never true in SQL.
        if (value.id == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.id);
        }
      }
    };
    this.__preparedStmtOfDeleteEcgInfoById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ecg_info SET is_exist = 0, metadata = '' WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateEcgInfoRemark = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ecg_info SET remark = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateEcgInfoUserId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ecg_info SET user_id = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertEcgInfo(final List<EcgInfo> ecgInfoList) {
    // Room throws IllegalStateException here if a suspending transaction is active that this
    // blocking call cannot join.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Inserts element by element with one compiled statement. The first duplicate id throws,
      // which skips setTransactionSuccessful so endTransaction rolls back rows already inserted in
      // this call. An empty list commits an empty transaction.
      __insertionAdapterOfEcgInfo.insert(ecgInfoList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateEcgInfo(final List<EcgInfo> ecgInfoList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the UPDATE once per element; an element whose id matches no row changes nothing and
      // raises no error.
      __updateAdapterOfEcgInfo.handleMultiple(ecgInfoList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteEcgInfoById(final int id) {
    __db.assertNotSuspendingTransaction();
    // acquire returns the cached compiled statement when it is free, or a fresh one when it is in
    // use, so bindings left over from an earlier call are overwritten below.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteEcgInfoById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction, on both success and failure, so the cached statement is
      // free for the next call.
      __preparedStmtOfDeleteEcgInfoById.release(_stmt);
    }
  }

  @Override
  public void updateEcgInfoRemark(final int id, final String remark) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateEcgInfoRemark.acquire();
    int _argIndex = 1;
    // A null remark stores NULL in the column, because bindString rejects null.
    if (remark == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, remark);
    }
    // Placeholder order follows the SQL text: remark is 1 and the WHERE id is 2.
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateEcgInfoRemark.release(_stmt);
    }
  }

  @Override
  public void updateEcgInfoUserId(final int id, final int newUserId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateEcgInfoUserId.acquire();
    int _argIndex = 1;
    // newUserId fills the SET placeholder and id fills the WHERE one; with id 5 and newUserId 2,
    // row 5 is reassigned to user 2.
    _stmt.bindLong(_argIndex, newUserId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateEcgInfoUserId.release(_stmt);
    }
  }

  @Override
  public List<EcgInfo> ecgInfosByUserId(final int uid) {
    // Has no ORDER BY, so the order of the results is left to SQLite.
    final String _sql = "SELECT id, user_id, time, hr, duration, result, remark, is_exist FROM ecg_info WHERE is_exist=1 and user_id=?";
    // Takes a pooled query object sized for one argument, which the finally block must release.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, uid);
    __db.assertNotSuspendingTransaction();
    // Queries without copying the cursor into memory and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop; a missing column throws
      // IllegalArgumentException.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfHr = CursorUtil.getColumnIndexOrThrow(_cursor, "hr");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
      // Presized from the row count; no matching rows gives an empty list, not null.
      final List<EcgInfo> _result = new ArrayList<EcgInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Integer _tmpId;
        // isNull is checked first because getInt would return 0 for a NULL column instead of null.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final Integer _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        }
        final String _tmpTime;
        // No isNull check is needed for strings, since getString already returns null for a NULL
        // column.
        _tmpTime = _cursor.getString(_cursorIndexOfTime);
        final Integer _tmpHr;
        if (_cursor.isNull(_cursorIndexOfHr)) {
          _tmpHr = null;
        } else {
          _tmpHr = _cursor.getInt(_cursorIndexOfHr);
        }
        final Integer _tmpDuration;
        if (_cursor.isNull(_cursorIndexOfDuration)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        }
        final String _tmpResult;
        _tmpResult = _cursor.getString(_cursorIndexOfResult);
        final String _tmpRemark;
        _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        final Integer _tmpIsExist;
        if (_cursor.isNull(_cursorIndexOfIsExist)) {
          _tmpIsExist = null;
        } else {
          _tmpIsExist = _cursor.getInt(_cursorIndexOfIsExist);
        }
        // metadata is passed as null because this query does not select that column.
        _result.add(new EcgInfo(_tmpId,_tmpUserId,_tmpTime,_tmpHr,_tmpDuration,_tmpResult,_tmpRemark,_tmpIsExist,null));
      }
      return _result;
    } finally {
      // The cursor is closed and the query object released even if building an EcgInfo throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<EcgInfo> ecgInfoById(final int id) {
    // SELECT * includes metadata and ignores is_exist, so soft-deleted rows are returned too.
    // Because id is the primary key, the list has at most one element, and it is empty when no row
    // matches.
    final String _sql = "SELECT * FROM ecg_info WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfHr = CursorUtil.getColumnIndexOrThrow(_cursor, "hr");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
      // Read here, unlike in ecgInfosByUserId; for a row deleted through deleteEcgInfoById it
      // holds an empty string.
      final int _cursorIndexOfMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata");
      final List<EcgInfo> _result = new ArrayList<EcgInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final Integer _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        }
        final String _tmpTime;
        _tmpTime = _cursor.getString(_cursorIndexOfTime);
        final Integer _tmpHr;
        if (_cursor.isNull(_cursorIndexOfHr)) {
          _tmpHr = null;
        } else {
          _tmpHr = _cursor.getInt(_cursorIndexOfHr);
        }
        final Integer _tmpDuration;
        if (_cursor.isNull(_cursorIndexOfDuration)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        }
        final String _tmpResult;
        _tmpResult = _cursor.getString(_cursorIndexOfResult);
        final String _tmpRemark;
        _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        final Integer _tmpIsExist;
        if (_cursor.isNull(_cursorIndexOfIsExist)) {
          _tmpIsExist = null;
        } else {
          _tmpIsExist = _cursor.getInt(_cursorIndexOfIsExist);
        }
        final String _tmpMetadata;
        _tmpMetadata = _cursor.getString(_cursorIndexOfMetadata);
        _result.add(new EcgInfo(_tmpId,_tmpUserId,_tmpTime,_tmpHr,_tmpDuration,_tmpResult,_tmpRemark,_tmpIsExist,_tmpMetadata));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
