/*
 * Maps ChatEnvelopeDB rows to and from the Chat table. Writes go through CoroutinesRoom.execute
 * inside a transaction: insert binds an envelope into an INSERT OR REPLACE statement, and
 * updateAgent fills a shared UPDATE statement. loadChatDB reads the row for one id on the calling
 * thread and rebuilds the envelope column by column. Date columns pass through
 * ZonedDateTimeTypeConverter as text in both directions.
 */
package com.melvinia.beacon.internal.data.local.db;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.threeten.bp.OffsetDateTime;

/**
 * Room DAO for the `Chat` table, in the form Room generates.
 */
@SuppressWarnings("unchecked")
public final class ChatEnvelopeDAO_Impl implements ChatEnvelopeDAO {
  private final RoomDatabase __db;

  private final ZonedDateTimeTypeConverter __zonedDateTimeTypeConverter = new ZonedDateTimeTypeConverter();

  private final EntityInsertionAdapter<ChatEnvelopeDB> __insertionAdapterOfChatEnvelopeDB;

  /**
   * One compiled UPDATE reused across calls. SharedSQLiteStatement hands out the cached statement
   * when it is free and a fresh one otherwise, so each acquire needs a matching release.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateAgent;

  public ChatEnvelopeDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatEnvelopeDB = new EntityInsertionAdapter<ChatEnvelopeDB>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Chat` (`id`,`customer_id`,`agent_id`,`attachmentCount`,`messagesCount`,`unreadMessages`,`created_at`,`updated_at`,`ended_at`,`pusherPresence`,`pusherPrivate`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatEnvelopeDB value) {
        // Placeholder numbers follow the column list in createQuery; reordering either side
        // without the other silently stores values in the wrong columns.
        stmt.bindString(1, value.getId());
        stmt.bindLong(2, value.getCustomerId());
        // A missing agent is stored as NULL, which the agent_id foreign key allows; a non-null
        // agentId must match a User.id.
        if (value.getAgentId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getAgentId());
        }
        stmt.bindLong(4, value.getAttachmentCount());
        stmt.bindLong(5, value.getMessagesCount());
        stmt.bindLong(6, value.getUnreadMessages());
        // created_at is NOT NULL in the table, so an envelope whose createdAt converts to null
        // fails the insert. updated_at and ended_at accept NULL.
        bindDate(stmt, 7, value.getCreatedAt());
        bindDate(stmt, 8, value.getUpdatedAt());
        bindDate(stmt, 9, value.getEndedAt());
        stmt.bindString(10, value.getPusherPresence());
        stmt.bindString(11, value.getPusherPrivate());
      }
    };
    this.__preparedStmtOfUpdateAgent = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE Chat SET agent_id = ? WHERE id = ?";
      }
    };
  }

  /**
   * Binds SQL NULL when the converter returns null, and the converted text otherwise.
   */
  private void bindDate(SupportSQLiteStatement stmt, int index, OffsetDateTime date) {
    final String _tmp = __zonedDateTimeTypeConverter.fromOffsetDateTime(date);
    if (_tmp == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, _tmp);
    }
  }

  @Override
  public Object insert(final ChatEnvelopeDB chat, Continuation<? super Unit> continuation) {
    // The true flag runs the callable in a transaction on Room's coroutine dispatcher; the suspend
    // call resumes with Unit once the transaction commits.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If binding or inserting throws, endTransaction runs without setTransactionSuccessful, so
        // the write rolls back and the exception reaches the caller.
        __db.beginTransaction();
        try {
          __insertionAdapterOfChatEnvelopeDB.insert(chat);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public ChatEnvelopeDB loadChatDB(final String id) {
    final String _sql = "select * from Chat where id = ?";
    // The query object comes from a shared pool and goes back to it in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, id);
    // Room throws here when the call is made inside a suspending transaction, where a blocking
    // query is not allowed.
    __db.assertNotSuspendingTransaction();
    // false: the cursor is not copied into memory, and no cancellation signal is passed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up by name, so the reads do not depend on column order; a missing
      // column throws IllegalArgumentException.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_id");
      final int _cursorIndexOfAgentId = CursorUtil.getColumnIndexOrThrow(_cursor, "agent_id");
      final int _cursorIndexOfAttachmentCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentCount");
      final int _cursorIndexOfMessagesCount = CursorUtil.getColumnIndexOrThrow(_cursor, "messagesCount");
      final int _cursorIndexOfUnreadMessages = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadMessages");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfEndedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ended_at");
      final int _cursorIndexOfPusherPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pusherPresence");
      final int _cursorIndexOfPusherPrivate = CursorUtil.getColumnIndexOrThrow(_cursor, "pusherPrivate");
      final ChatEnvelopeDB _result;
      // Null when no row matches.
      if (_cursor.moveToFirst()) {
        final String _tmpId = _cursor.getString(_cursorIndexOfId);
        final long _tmpCustomerId = _cursor.getLong(_cursorIndexOfCustomerId);
        final Long _tmpAgentId;
        // Checked with isNull because getLong cannot represent NULL.
        if (_cursor.isNull(_cursorIndexOfAgentId)) {
          _tmpAgentId = null;
        } else {
          _tmpAgentId = _cursor.getLong(_cursorIndexOfAgentId);
        }
        final int _tmpAttachmentCount = _cursor.getInt(_cursorIndexOfAttachmentCount);
        final int _tmpMessagesCount = _cursor.getInt(_cursorIndexOfMessagesCount);
        final int _tmpUnreadMessages = _cursor.getInt(_cursorIndexOfUnreadMessages);
        // Each date is read as text and parsed by the converter; updated_at and ended_at may be
        // NULL in the table.
        final OffsetDateTime _tmpCreatedAt = __zonedDateTimeTypeConverter.toOffsetDateTime(_cursor.getString(_cursorIndexOfCreatedAt));
        final OffsetDateTime _tmpUpdatedAt = __zonedDateTimeTypeConverter.toOffsetDateTime(_cursor.getString(_cursorIndexOfUpdatedAt));
        final OffsetDateTime _tmpEndedAt = __zonedDateTimeTypeConverter.toOffsetDateTime(_cursor.getString(_cursorIndexOfEndedAt));
        final String _tmpPusherPresence = _cursor.getString(_cursorIndexOfPusherPresence);
        final String _tmpPusherPrivate = _cursor.getString(_cursorIndexOfPusherPrivate);
        // Only the first row is used; since id is the primary key, there is at most one.
        _result = new ChatEnvelopeDB(_tmpId, _tmpCustomerId, _tmpAgentId, _tmpAttachmentCount, _tmpMessagesCount, _tmpUnreadMessages, _tmpCreatedAt, _tmpUpdatedAt, _tmpEndedAt, _tmpPusherPresence, _tmpPusherPrivate);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Object updateAgent(final long agentId, final String chatId, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Arguments are bound before the transaction starts. The statement is released only after
        // endTransaction, so a failed update still returns it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAgent.acquire();
        _stmt.bindLong(1, agentId);
        _stmt.bindString(2, chatId);
        __db.beginTransaction();
        try {
          // The changed-row count is dropped: an unknown chatId updates nothing and raises no
          // error, while an agentId with no User row fails the agent_id foreign key.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateAgent.release(_stmt);
        }
      }
    }, continuation);
  }
}
