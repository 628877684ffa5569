/*
 * Room data-access code for the user table. The constructor builds three statement adapters once,
 * and they turn User fields into bound parameters for insert, delete-by-id and update-by-id. Each
 * list write runs as one transaction, so a row that throws rolls back the whole batch. The two
 * queries map cursor rows back to User by column name: each object is built with its five-argument
 * constructor, and then its id is set. Every method first asserts it is not inside a suspending
 * transaction, and both queries release their pooled statement and close the cursor in finally
 * blocks.
 */
package com.talvalia.emayecgmonitor.repository;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UserDao_Impl implements UserDao {
  // Shared by the three adapters and both queries; each write method opens and ends its
  // transaction on this object.
  private final RoomDatabase __db;

  // Binds all six columns, id included, so a User that already carries an id is inserted under
  // that key.
  private final EntityInsertionAdapter<User> __insertionAdapterOfUser;

  // Matches by primary key only; the other fields of the passed User play no part.
  private final EntityDeletionOrUpdateAdapter<User> __deletionAdapterOfUser;

  // Rewrites every column of the row whose id matches; a User whose id is null matches no row,
  // because id = NULL is never true in SQL.
  private final EntityDeletionOrUpdateAdapter<User> __updateAdapterOfUser;

  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a key or constraint conflict throw; inside insertUsers the exception
        // skips setTransactionSuccessful, so the whole batch is undone.
        return "INSERT OR ABORT INTO `user` (`id`,`nickname`,`gender`,`birthday`,`height`,`weight`) VALUES (?,?,?,?,?,?)";
      }

      // Parameter positions 1 to 6 follow the column list in createQuery; reordering either side
      // must keep the two in step.
      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        // A null id lets SQLite assign the key.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        // Each nullable field binds NULL explicitly, so an absent value is stored as NULL instead
        // of reaching bindString.
        if (value.nickname == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.nickname);
        }
        if (value.gender == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.gender);
        }
        if (value.birthday == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.birthday);
        }
        // height and weight are boxed Integers; the null check keeps bindLong from unboxing null,
        // which would throw NullPointerException.
        if (value.height == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.height);
        }
        if (value.weight == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.weight);
        }
      }
    };
    this.__deletionAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `user` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        // A null id binds NULL, and WHERE id = NULL deletes nothing.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
      }
    };
    this.__updateAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // The SET list binds 1 to 6 in column order, and the WHERE id takes parameter 7.
        return "UPDATE OR ABORT `user` SET `id` = ?,`nickname` = ?,`gender` = ?,`birthday` = ?,`height` = ?,`weight` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        if (value.nickname == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.nickname);
        }
        if (value.gender == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.gender);
        }
        if (value.birthday == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.birthday);
        }
        if (value.height == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.height);
        }
        if (value.weight == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.weight);
        }
        // id is bound twice: position 1 writes it back into the SET list unchanged and position 7
        // selects the row, so this adapter cannot move a row to a new key.
        if (value.id == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.id);
        }
      }
    };
  }

  @Override
  public void insertUsers(final List<User> users) {
    // Fails fast when called from inside a suspending transaction, where this blocking call is not
    // allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the one compiled insert once per user; an empty list still opens and commits an empty
      // transaction.
      __insertionAdapterOfUser.insert(users);
      // Reached only when every row succeeded; if any row throws, this is skipped and
      // endTransaction rolls everything back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteUsers(final List<User> users) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the delete once per user; the affected-row count it returns is dropped, so users with
      // no matching row change nothing and raise no error.
      __deletionAdapterOfUser.handleMultiple(users);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateUsers(final List<User> users) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same pattern as deleteUsers; a conflict under OR ABORT throws out of the loop, and the
      // whole batch rolls back.
      __updateAdapterOfUser.handleMultiple(users);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<User> allUser() {
    final String _sql = "SELECT * FROM user";
    // Pooled statement with no arguments; it is released in finally so the pool can reuse it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false returns the cursor as-is rather than copying it into memory; null means the query
    // cannot be cancelled.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name once, before the loop, so SELECT * works in any column
      // order; a missing column throws IllegalArgumentException.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
      final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
      final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "weight");
      // getCount sizes the list up front; an empty table gives an empty list, never null.
      final List<User> _result = new ArrayList<User>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final User _item;
        final String _tmpNickname;
        // Strings come straight from the cursor, so a NULL nickname, gender or birthday stays null
        // in the User.
        _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
        final String _tmpGender;
        _tmpGender = _cursor.getString(_cursorIndexOfGender);
        final String _tmpBirthday;
        _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
        final Integer _tmpHeight;
        // isNull is checked first because getInt reads NULL as 0; without it, a missing height
        // would come back as 0.
        if (_cursor.isNull(_cursorIndexOfHeight)) {
          _tmpHeight = null;
        } else {
          _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
        }
        final Integer _tmpWeight;
        if (_cursor.isNull(_cursorIndexOfWeight)) {
          _tmpWeight = null;
        } else {
          _tmpWeight = _cursor.getInt(_cursorIndexOfWeight);
        }
        _item = new User(_tmpNickname,_tmpGender,_tmpBirthday,_tmpHeight,_tmpWeight);
        // The constructor has no id parameter, so the key is set on the field afterwards.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getInt(_cursorIndexOfId);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public User userById(final int id) {
    final String _sql = "SELECT * FROM user WHERE id = ?";
    // One bind argument; the int id is widened to long for bindLong.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
      final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
      final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "weight");
      final User _result;
      // Only the first row is read; any further rows are ignored.
      if(_cursor.moveToFirst()) {
        final String _tmpNickname;
        _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
        final String _tmpGender;
        _tmpGender = _cursor.getString(_cursorIndexOfGender);
        final String _tmpBirthday;
        _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
        final Integer _tmpHeight;
        if (_cursor.isNull(_cursorIndexOfHeight)) {
          _tmpHeight = null;
        } else {
          _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
        }
        final Integer _tmpWeight;
        if (_cursor.isNull(_cursorIndexOfWeight)) {
          _tmpWeight = null;
        } else {
          _tmpWeight = _cursor.getInt(_cursorIndexOfWeight);
        }
        _result = new User(_tmpNickname,_tmpGender,_tmpBirthday,_tmpHeight,_tmpWeight);
        if (_cursor.isNull(_cursorIndexOfId)) {
          _result.id = null;
        } else {
          _result.id = _cursor.getInt(_cursorIndexOfId);
        }
      } else {
        // No row: the caller gets null.
        _result = null;
      }
      return _result;
    } finally {
      // Runs both on return and on an exception from the column lookups, so the cursor is closed
      // and the pooled statement returned either way.
      _cursor.close();
      _statement.release();
    }
  }
}
