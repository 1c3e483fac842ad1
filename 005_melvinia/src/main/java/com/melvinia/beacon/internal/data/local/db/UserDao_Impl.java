/*
 * Stores and reads User rows through a Room database with coroutine-style methods. Each public
 * method wraps its work in a Callable that CoroutinesRoom.execute runs, and the result goes to the
 * given Continuation. Writes use two adapters built once in the constructor: one binds all five
 * columns for insert-or-replace, the other binds only the id for delete. Each write runs inside a
 * begin, set-successful, end transaction. Reads acquire a RoomSQLiteQuery, map cursor columns by
 * name into UserDB objects, and release the cursor and statement in finally.
 */
package com.melvinia.beacon.internal.data.local.db;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.melvinia.beacon.internal.data.remote.chat.AuthorType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings("unchecked")
public final class UserDao_Impl implements UserDao {
  private final RoomDatabase __db;

  /**
   * One converter instance serves the insert binding and both read paths, so AuthorType is written
   * and read back through the same string form.
   */
  private final AuthorTypeTypeConverter __authorTypeTypeConverter = new AuthorTypeTypeConverter();

  private final EntityInsertionAdapter<UserDB> __insertionAdapterOfUserDB;

  private final EntityDeletionOrUpdateAdapter<UserDB> __deletionAdapterOfUserDB;

  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE means inserting a user whose id already exists overwrites that row instead
    // of failing. Placeholders 1 to 5 follow the column order id, type, displayName, initials,
    // photo.
    this.__insertionAdapterOfUserDB = new EntityInsertionAdapter<UserDB>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `User` (`id`,`type`,`displayName`,`initials`,`photo`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserDB value) {
        // The id is bound as a long with no check. The other four columns are tested for null
        // first, and bindNull is used for them, because bindString is given only non-null strings.
        stmt.bindLong(1, value.getId());
        final String _tmp;
        // A null string from the converter is stored as SQL NULL in the type column.
        _tmp = __authorTypeTypeConverter.fromAuthorType(value.getType());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.getDisplayName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDisplayName());
        }
        if (value.getInitials() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getInitials());
        }
        if (value.getPhoto() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPhoto());
        }
      }
    };
    // Deletion matches on id alone, so any UserDB with the right id removes the row whatever its
    // other fields hold.
    this.__deletionAdapterOfUserDB = new EntityDeletionOrUpdateAdapter<UserDB>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `User` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserDB value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public Object insert(final UserDB user, Continuation<? super Long> continuation) {
    // The true argument asks CoroutinesRoom to run the Callable as a transactional operation.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // If insertAndReturnId throws, the finally block still calls endTransaction without the
        // success flag, so the insert rolls back. insertAndReturnId returns the row id of the
        // written row.
        __db.beginTransaction();
        try {
          long _result = __insertionAdapterOfUserDB.insertAndReturnId(user);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object insert(final List<UserDB> users, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The whole list is written in one transaction, so a failure on any element rolls back
          // every element. An empty list commits with no changes.
          __insertionAdapterOfUserDB.insert(users);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object delete(final UserDB user, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the user's id and runs the DELETE. If no row has that id, the table is
          // left unchanged and the call still completes normally.
          __deletionAdapterOfUserDB.handle(user);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object loadAllUsers(Continuation<? super List<UserDB>> continuation) {
    // SQLite table names are case-insensitive, so lower-case user matches the `User` table the
    // adapters write to.
    final String _sql = "select * from user";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false marks this read as non-transactional, unlike the three write methods.
    return CoroutinesRoom.execute(__db, false, new Callable<List<UserDB>>() {
      @Override
      public List<UserDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once before the loop, and a missing column
          // throws instead of reading the wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfInitials = CursorUtil.getColumnIndexOrThrow(_cursor, "initials");
          final int _cursorIndexOfPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "photo");
          // The list is presized to the row count. An empty table gives an empty list, not null.
          final List<UserDB> _result = new ArrayList<UserDB>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final UserDB _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final AuthorType _tmpType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfType);
            _tmpType = __authorTypeTypeConverter.toAuthorType(_tmp);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpInitials;
            _tmpInitials = _cursor.getString(_cursorIndexOfInitials);
            final String _tmpPhoto;
            _tmpPhoto = _cursor.getString(_cursorIndexOfPhoto);
            _item = new UserDB(_tmpId,_tmpType,_tmpDisplayName,_tmpInitials,_tmpPhoto);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // release returns the statement to Room's query pool. Doing it in finally returns it
          // even if mapping a row throws, so the statement must not be used afterwards.
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object loadUserById(final long id, Continuation<? super UserDB> continuation) {
    final String _sql = "select * from user where id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The single placeholder is bound before the Callable runs, at index 1 to match the one ? in
    // the query.
    _statement.bindLong(_argIndex, id);
    return CoroutinesRoom.execute(__db, false, new Callable<UserDB>() {
      @Override
      public UserDB call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfInitials = CursorUtil.getColumnIndexOrThrow(_cursor, "initials");
          final int _cursorIndexOfPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "photo");
          final UserDB _result;
          // Only the first row is read. When no row has the given id, the Continuation receives
          // null.
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final AuthorType _tmpType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfType);
            _tmpType = __authorTypeTypeConverter.toAuthorType(_tmp);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpInitials;
            _tmpInitials = _cursor.getString(_cursorIndexOfInitials);
            final String _tmpPhoto;
            _tmpPhoto = _cursor.getString(_cursorIndexOfPhoto);
            _result = new UserDB(_tmpId,_tmpType,_tmpDisplayName,_tmpInitials,_tmpPhoto);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }
}
