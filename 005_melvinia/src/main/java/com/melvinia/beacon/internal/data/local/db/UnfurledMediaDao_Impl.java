/*
 * Implements UnfurledMediaDao over the UnfurledMedia table with blocking calls. Two insertion
 * adapters share one binder, bindUnfurledMedia, and differ only in their conflict clause: insert
 * aborts on an existing key while update replaces the row. Each write runs in its own transaction,
 * and reads map cursor rows back through readUnfurledMedia, which ChatEventDao's relation also
 * uses.
 */
package com.melvinia.beacon.internal.data.local.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for the `UnfurledMedia` table, in the form Room generates. The calls are not suspend:
 * they run on the caller's thread.
 */
@SuppressWarnings("unchecked")
public final class UnfurledMediaDao_Impl implements UnfurledMediaDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<UnfurledMediaDB> __insertionAdapterOfUnfurledMediaDB;

  /**
   * Backs update(): INSERT OR REPLACE deletes any row with the same key and inserts the new one,
   * so update also inserts when no row exists yet.
   */
  private final EntityInsertionAdapter<UnfurledMediaDB> __insertionAdapterOfUnfurledMediaDB_1;

  /**
   * One compiled statement reused across deleteAll calls; acquire and release must be paired.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public UnfurledMediaDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // ABORT: an existing (event_id, url) row makes insert throw SQLiteConstraintException.
    this.__insertionAdapterOfUnfurledMediaDB = new EntityInsertionAdapter<UnfurledMediaDB>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `UnfurledMedia` (`event_id`,`url`,`type`,`title`,`description`,`thumbnailUrl`,`mime`,`html`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UnfurledMediaDB value) {
        bindUnfurledMedia(stmt, value);
      }
    };
    this.__insertionAdapterOfUnfurledMediaDB_1 = new EntityInsertionAdapter<UnfurledMediaDB>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `UnfurledMedia` (`event_id`,`url`,`type`,`title`,`description`,`thumbnailUrl`,`mime`,`html`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UnfurledMediaDB value) {
        bindUnfurledMedia(stmt, value);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM UnfurledMedia";
      }
    };
  }

  /**
   * Routes null to bindNull, because the platform's bindString rejects a null value.
   */
  private static void bindNullableString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  /**
   * Indices 1 to 8 follow the column order of both INSERT queries. eventId and url are bound
   * without a null check, so they must be non-null.
   */
  private static void bindUnfurledMedia(SupportSQLiteStatement stmt, UnfurledMediaDB value) {
    stmt.bindString(1, value.getEventId());
    stmt.bindString(2, value.getUrl());
    bindNullableString(stmt, 3, value.getType());
    bindNullableString(stmt, 4, value.getTitle());
    bindNullableString(stmt, 5, value.getDescription());
    bindNullableString(stmt, 6, value.getThumbnailUrl());
    bindNullableString(stmt, 7, value.getMime());
    bindNullableString(stmt, 8, value.getHtml());
  }

  @Override
  public void insert(final UnfurledMediaDB entity) {
    // Throws if called inside a suspending Room transaction, since this call blocks its thread.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfUnfurledMediaDB.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final UnfurledMediaDB entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfUnfurledMediaDB_1.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsert(final UnfurledMediaDB entity) {
    // Runs the interface's own body. It is not wrapped in an outer transaction: the failed insert
    // would mark that transaction as failed and roll back the update that follows it.
    UnfurledMediaDao.DefaultImpls.upsert(UnfurledMediaDao_Impl.this, entity);
  }

  @Override
  public List<UnfurledMediaDB> loadAllUnfurledMediaFromEvent(final String eventId) {
    // In SQLite, == is the same as =, so this matches rows whose event_id equals the bound id
    // exactly.
    final String _sql = "select UnfurledMedia.* from UnfurledMedia where UnfurledMedia.event_id == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, eventId);
    __db.assertNotSuspendingTransaction();
    // The query is run with no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The list is presized to the row count; no matching rows give an empty list, not null.
      final List<UnfurledMediaDB> _result = new ArrayList<UnfurledMediaDB>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(readUnfurledMedia(_cursor));
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released in finally, even when a read throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally, so a failed delete
    // still returns it for reuse.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row, as the statement has no WHERE clause.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Reads the row under the cursor by column name; also used for the UnfurledMedia relation of
   * ChatEventDao.EventFull.
   */
  static UnfurledMediaDB readUnfurledMedia(Cursor cursor) {
    // Columns are looked up by name, so any query passed in must project all eight; a missing one
    // makes getColumnIndexOrThrow throw. Nullable columns come back as null strings.
    final String _tmpEventId = cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "event_id"));
    final String _tmpUrl = cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "url"));
    final String _tmpType = cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "type"));
    final String _tmpTitle = cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "title"));
    final String _tmpDescription = cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "description"));
    final String _tmpThumbnailUrl = cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "thumbnailUrl"));
    final String _tmpMime = cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "mime"));
    final String _tmpHtml = cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "html"));
    return new UnfurledMediaDB(_tmpEventId, _tmpUrl, _tmpType, _tmpTitle, _tmpDescription, _tmpThumbnailUrl, _tmpMime, _tmpHtml);
  }
}
