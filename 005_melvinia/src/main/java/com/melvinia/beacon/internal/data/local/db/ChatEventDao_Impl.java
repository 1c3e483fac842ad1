/*
 * Reads and writes the Event table and assembles EventFull values from it. Reads join each event
 * with its author. For EventFull, the attachments and unfurled media of each event are loaded
 * inside one transaction, and the LiveData variant repeats this whenever a watched table changes.
 * Suspend methods run their work through CoroutinesRoom.execute, and writes run in a transaction.
 * The targeted UPDATE and DELETE calls pass SQL text plus an Object array to executeUpdate or
 * executeUpdateNoResult, which bind through bindArgs; insert and update bind a whole event through
 * bindEvent.
 */
package com.melvinia.beacon.internal.data.local.db;

import android.database.Cursor;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.melvinia.beacon.internal.data.remote.chat.AuthorType;
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus;
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus;
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.threeten.bp.OffsetDateTime;

/**
 * Room DAO for the `Event` table, in the form Room generates. EventFull rows get their
 * attachments and unfurled media from one query per event, keyed by Event.id.
 */
@SuppressWarnings("unchecked")
public final class ChatEventDao_Impl implements ChatEventDao {
  /**
   * LEFT OUTER JOIN keeps events whose author_id is NULL or matches no user, leaving all user_
   * columns NULL. The user_ aliases keep User.id and User.type apart from Event.id and Event.type,
   * which readEvent and readAuthor read by name.
   */
  private static final String SELECT_EVENT_WITH_AUTHOR = "select Event.*, User.id as user_id, User.displayName as user_displayName, User.initials as user_initials, User.type as user_type, User.photo as user_photo from Event LEFT OUTER JOIN User ON Event.author_id = User.id";

  private final RoomDatabase __db;

  private final ZonedDateTimeTypeConverter __zonedDateTimeTypeConverter = new ZonedDateTimeTypeConverter();

  private final ChatEventStatusConverter __chatEventStatusConverter = new ChatEventStatusConverter();

  private final ChatEventTypeTypeConverter __chatEventTypeTypeConverter = new ChatEventTypeTypeConverter();

  private final AuthorTypeTypeConverter __authorTypeTypeConverter = new AuthorTypeTypeConverter();

  private final UriConverter __uriConverter = new UriConverter();

  private final ChatAttachmentStatusConverter __chatAttachmentStatusConverter = new ChatAttachmentStatusConverter();

  private final EntityInsertionAdapter<ChatEventDB> __insertionAdapterOfChatEventDB;

  /**
   * Used by update: it matches the row by its current id and rewrites every column.
   */
  private final EntityDeletionOrUpdateAdapter<ChatEventDB> __updateAdapterOfChatEventDB;

  public ChatEventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // ABORT: an existing id makes insert throw SQLiteConstraintException, which upsert relies on.
    this.__insertionAdapterOfChatEventDB = new EntityInsertionAdapter<ChatEventDB>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `Event` (`id`,`body`,`created_at`,`updated_at`,`status`,`type`,`author_id`,`isUpdatingATypingEvent`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatEventDB value) {
        bindEvent(stmt, value);
      }
    };
    this.__updateAdapterOfChatEventDB = new EntityDeletionOrUpdateAdapter<ChatEventDB>(__db) {
      @Override
      public String createQuery() {
        // id is set to the same value it is matched on, so this never renames an event.
        // Placeholders 1 to 8 carry the new values and placeholder 9 the WHERE id.
        return "UPDATE OR ABORT `Event` SET `id` = ?,`body` = ?,`created_at` = ?,`updated_at` = ?,`status` = ?,`type` = ?,`author_id` = ?,`isUpdatingATypingEvent` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatEventDB value) {
        bindEvent(stmt, value);
        stmt.bindString(9, value.getId());
      }
    };
  }

  /**
   * Binds the eight Event columns, in table order, to placeholders 1 to 8.
   */
  private void bindEvent(SupportSQLiteStatement stmt, ChatEventDB value) {
    // The array order must match the column list of both the INSERT and the UPDATE statements.
    bindArgs(stmt, new Object[] {
        value.getId(),
        value.getBody(),
        __zonedDateTimeTypeConverter.fromOffsetDateTime(value.getCreatedAt()),
        __zonedDateTimeTypeConverter.fromOffsetDateTime(value.getUpdatedAt()),
        __chatEventStatusConverter.fromChatEventStatus(value.getStatus()),
        __chatEventTypeTypeConverter.fromChatEventType(value.getType()),
        value.getAuthorId(),
        value.isUpdatingATypingEvent()
    });
  }

  /**
   * Binds the arguments from placeholder 1 on: null as SQL NULL, numbers and booleans (1/0) as
   * integers, anything else as text.
   */
  private static void bindArgs(androidx.sqlite.db.SupportSQLiteProgram stmt, Object[] args) {
    // Example: {"e1", null, 5L, true} binds text e1 at 1, NULL at 2, 5 at 3 and 1 at 4. Any Number
    // goes through longValue, so a fractional value loses its fraction; enums and dates must
    // already be converted to String by the caller.
    for (int _i = 0; _i < args.length; _i++) {
      final Object _arg = args[_i];
      final int _index = _i + 1;
      if (_arg == null) {
        stmt.bindNull(_index);
      } else if (_arg instanceof Number) {
        stmt.bindLong(_index, ((Number) _arg).longValue());
      } else if (_arg instanceof Boolean) {
        stmt.bindLong(_index, ((Boolean) _arg) ? 1 : 0);
      } else {
        stmt.bindString(_index, _arg.toString());
      }
    }
  }

  /**
   * Converts a status enum to text; every place that binds a status goes through it.
   */
  private String statusName(ChatEventStatus status) {
    return __chatEventStatusConverter.fromChatEventStatus(status);
  }

  // ---- reads ----

  private ChatEventDB readEvent(Cursor cursor) {
    // Columns are found by name on every call, so this works for both select * and the join, whose
    // Event.* columns keep their names.
    final int _cursorIndexOfAuthorId = CursorUtil.getColumnIndexOrThrow(cursor, "author_id");
    final String _tmpId = cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "id"));
    final String _tmpBody = cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "body"));
    final OffsetDateTime _tmpCreatedAt = __zonedDateTimeTypeConverter.toOffsetDateTime(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "created_at")));
    final OffsetDateTime _tmpUpdatedAt = __zonedDateTimeTypeConverter.toOffsetDateTime(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "updated_at")));
    final ChatEventStatus _tmpStatus = __chatEventStatusConverter.toChatEventStatus(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "status")));
    final ChatEventType _tmpType = __chatEventTypeTypeConverter.toChatEventType(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "type")));
    // author_id can be NULL, and getLong would not tell NULL apart from 0.
    final Long _tmpAuthorId = cursor.isNull(_cursorIndexOfAuthorId) ? null : cursor.getLong(_cursorIndexOfAuthorId);
    // bindArgs stores the flag as 0 or 1; any non-zero value reads as true.
    final boolean _tmpIsUpdatingATypingEvent = cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "isUpdatingATypingEvent")) != 0;
    return new ChatEventDB(_tmpId, _tmpBody, _tmpCreatedAt, _tmpUpdatedAt, _tmpStatus, _tmpType, _tmpAuthorId, _tmpIsUpdatingATypingEvent);
  }

  /**
   * The embedded author (columns prefixed "user_"); null when the join found no user, as Room
   * does for an @Embedded whose columns are all null.
   */
  private UserDB readAuthor(Cursor cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "user_type");
    final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(cursor, "user_displayName");
    final int _cursorIndexOfInitials = CursorUtil.getColumnIndexOrThrow(cursor, "user_initials");
    final int _cursorIndexOfPhoto = CursorUtil.getColumnIndexOrThrow(cursor, "user_photo");
    // A LEFT JOIN miss fills all five columns with NULL. A stored user always has a non-null id
    // and type, so the all-NULL test tells the two cases apart.
    if (cursor.isNull(_cursorIndexOfId) && cursor.isNull(_cursorIndexOfType) && cursor.isNull(_cursorIndexOfDisplayName)
        && cursor.isNull(_cursorIndexOfInitials) && cursor.isNull(_cursorIndexOfPhoto)) {
      return null;
    }
    final long _tmpId = cursor.getLong(_cursorIndexOfId);
    // A NULL type would read back as unknown through AuthorTypeTypeConverter, although the User
    // table does not allow NULL there.
    final AuthorType _tmpType = __authorTypeTypeConverter.toAuthorType(cursor.getString(_cursorIndexOfType));
    return new UserDB(_tmpId, _tmpType, cursor.getString(_cursorIndexOfDisplayName), cursor.getString(_cursorIndexOfInitials), cursor.getString(_cursorIndexOfPhoto));
  }

  private AttachmentDB readAttachment(Cursor cursor) {
    final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(cursor, "size");
    final String _tmpId = cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "id"));
    final String _tmpEventId = cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "event_id"));
    final String _tmpName = cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "name"));
    final String _tmpUrl = cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "url"));
    // size may be NULL and is kept as a null Long instead of 0.
    final Long _tmpSize = cursor.isNull(_cursorIndexOfSize) ? null : cursor.getLong(_cursorIndexOfSize);
    final String _tmpMime = cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "mime"));
    final String _tmpThumbnailUrl = cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "thumbnail_url"));
    final Uri _tmpLocalUri = __uriConverter.toUri(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "local_uri")));
    // The converter uses valueOf, so a stored status that names no ChatAttachmentStatus constant
    // throws during the read.
    final ChatAttachmentStatus _tmpStatus = __chatAttachmentStatusConverter.toChatAttachmentStatus(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "status")));
    return new AttachmentDB(_tmpId, _tmpEventId, _tmpName, _tmpUrl, _tmpSize, _tmpMime, _tmpThumbnailUrl, _tmpLocalUri, _tmpStatus);
  }

  /**
   * There is no ORDER BY, so attachments come back in whatever order SQLite returns them.
   */
  private List<AttachmentDB> loadAttachments(String eventId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM `Attachment` WHERE `event_id` = ?", 1);
    _statement.bindString(1, eventId);
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<AttachmentDB> _result = new ArrayList<AttachmentDB>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(readAttachment(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Row mapping is shared with UnfurledMediaDao_Impl through its static readUnfurledMedia.
   */
  private List<UnfurledMediaDB> loadUnfurledMedia(String eventId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM `UnfurledMedia` WHERE `event_id` = ?", 1);
    _statement.bindString(1, eventId);
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<UnfurledMediaDB> _result = new ArrayList<UnfurledMediaDB>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(UnfurledMediaDao_Impl.readUnfurledMedia(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Runs an event-with-author query and fills each row's relations. The reads share one
   * transaction, so the relations match the events.
   */
  private List<EventFull> queryEventsFull(RoomSQLiteQuery statement) {
    // The caller owns the statement and releases it; this method never does.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, statement, false, null);
      final List<EventFull> _result;
      try {
        _result = new ArrayList<EventFull>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          _result.add(new EventFull(readEvent(_cursor), readAuthor(_cursor)));
        }
      } finally {
        // The event cursor is closed before the relation queries run, so only one cursor is open
        // at a time.
        _cursor.close();
      }
      // Two queries per event: 50 events cost 1 + 2 × 50 = 101 queries, all inside the
      // transaction.
      for (EventFull _item : _result) {
        _item.setAttachments(loadAttachments(_item.getEvent().getId()));
        _item.setUnfurledMedia(loadUnfurledMedia(_item.getEvent().getId()));
      }
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs a single SELECT without a transaction and builds only ChatEventDB values. The caller
   * releases the statement.
   */
  private List<ChatEventDB> queryEvents(RoomSQLiteQuery statement) {
    final Cursor _cursor = DBUtil.query(__db, statement, false, null);
    try {
      final List<ChatEventDB> _result = new ArrayList<ChatEventDB>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(readEvent(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  private Integer queryCount(RoomSQLiteQuery statement) {
    final Cursor _cursor = DBUtil.query(__db, statement, false, null);
    try {
      // COUNT returns one row even when nothing matches, such as 0 for an unknown id; the
      // empty-cursor and NULL branches also fall back to 0.
      return _cursor.moveToFirst() && !_cursor.isNull(0) ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
    }
  }

  @Override
  public LiveData<List<EventFull>> observeChatEventsWithAuthor() {
    // datetime() turns the stored text into UTC, so events sort by instant rather than by raw
    // string. Text that datetime() cannot parse becomes NULL and sorts first.
    final String _sql = SELECT_EVENT_WITH_AUTHOR + " ORDER BY datetime(Event.created_at)";
    // Acquired once and reused for every re-query of this LiveData; it returns to the pool only
    // from finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Re-queried whenever one of these tables changes while the LiveData is observed.
    return __db.getInvalidationTracker().createLiveData(new String[] {"Attachment", "UnfurledMedia", "Event", "User"}, true, new Callable<List<EventFull>>() {
      @Override
      public List<EventFull> call() throws Exception {
        // Runs under the true inTransaction flag passed above, and queryEventsFull nests its own
        // transaction inside it.
        return queryEventsFull(_statement);
      }

      @Override
      protected void finalize() {
        // Runs only when the garbage collector reclaims the callable, so the statement stays out
        // of the pool until then.
        _statement.release();
      }
    });
  }

  @Override
  public Object getEventWithAuthor(final String eventId, Continuation<? super EventFull> continuation) {
    // Bound before execute and released in the callable's finally, after queryEventsFull, which
    // leaves the release to its caller.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(SELECT_EVENT_WITH_AUTHOR + " where Event.id = ?", 1);
    _statement.bindString(1, eventId);
    return CoroutinesRoom.execute(__db, true, new Callable<EventFull>() {
      @Override
      public EventFull call() throws Exception {
        try {
          final List<EventFull> _rows = queryEventsFull(_statement);
          // Event.id is the primary key, so there is at most one row; when nothing matches, the
          // caller resumes with null.
          return _rows.isEmpty() ? null : _rows.get(0);
        } finally {
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object loadAllChatEvents(Continuation<? super List<ChatEventDB>> continuation) {
    // No ORDER BY and no author join; the false flag below runs the query outside a transaction.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from Event", 0);
    return CoroutinesRoom.execute(__db, false, new Callable<List<ChatEventDB>>() {
      @Override
      public List<ChatEventDB> call() throws Exception {
        try {
          return queryEvents(_statement);
        } finally {
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object countWithId(final String id, Continuation<? super Integer> continuation) {
    // The result is 0 or 1 because id is the primary key, so callers can use it as an existence
    // test.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select COUNT(id) from Event where id = ?", 1);
    _statement.bindString(1, id);
    return CoroutinesRoom.execute(__db, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        try {
          return queryCount(_statement);
        } finally {
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object countSendOrReceivedMessagesNotFromHelpbot(final ChatEventType type, final ChatEventStatus received,
      final ChatEventStatus sent, final long systemAuthorId, Continuation<? super Integer> continuation) {
    // author_id != ? evaluates to NULL, not true, for an event without an author, so a matching
    // event with NULL author_id is not counted.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select COUNT(id) from Event where type = ? and (status=? or status=?) and author_id != ?", 4);
    // The type and both statuses are converted to text first; systemAuthorId is boxed to Long and
    // bound as an integer.
    bindArgs(_statement, new Object[] {
        __chatEventTypeTypeConverter.fromChatEventType(type), statusName(received), statusName(sent), systemAuthorId
    });
    return CoroutinesRoom.execute(__db, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        try {
          return queryCount(_statement);
        } finally {
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object loadChatEventsByStatus(final ChatEventStatus status, Continuation<? super List<ChatEventDB>> continuation) {
    // Exact match on the converted status name.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select  Event.* from Event where status = ?", 1);
    _statement.bindString(1, statusName(status));
    return CoroutinesRoom.execute(__db, false, new Callable<List<ChatEventDB>>() {
      @Override
      public List<ChatEventDB> call() throws Exception {
        try {
          return queryEvents(_statement);
        } finally {
          _statement.release();
        }
      }
    }, continuation);
  }

  // ---- writes ----

  @Override
  public Object insert(final ChatEventDB event, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // A duplicate id throws here; the transaction then rolls back and the exception reaches
          // the suspend caller.
          __insertionAdapterOfChatEventDB.insert(event);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object update(final ChatEventDB entity, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Matches on the entity's id; when no row has that id, nothing changes and no error is
          // raised.
          __updateAdapterOfChatEventDB.handle(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object upsert(final ChatEventDB entity, Continuation<? super Unit> continuation) {
    // Runs the interface's own body. It is not wrapped in an outer transaction: the failed insert
    // would mark that transaction as failed and roll back the update that follows it.
    return ChatEventDao.DefaultImpls.upsert(ChatEventDao_Impl.this, entity, continuation);
  }

  /**
   * Runs one UPDATE/DELETE in its own transaction and resolves to the number of rows changed.
   */
  private Object executeUpdate(final String sql, final Object[] args, Continuation<? super Integer> continuation) {
    // A new statement is compiled on every call and closed in finally, unlike the shared
    // statements used elsewhere.
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __db.compileStatement(sql);
        bindArgs(_stmt, args);
        __db.beginTransaction();
        try {
          // The number of rows the statement changed, which is 0 when the WHERE clause matches
          // nothing.
          final int _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          _stmt.close();
        }
      }
    }, continuation);
  }

  /**
   * The same as executeUpdate, for the calls that return nothing.
   */
  private Object executeUpdateNoResult(final String sql, final Object[] args, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __db.compileStatement(sql);
        bindArgs(_stmt, args);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          _stmt.close();
        }
      }
    }, continuation);
  }

  @Override
  public Object updateLastModified(final String eventId, final OffsetDateTime updatedAt, Continuation<? super Unit> continuation) {
    // updated_at is NOT NULL, so the update fails if the converter turns updatedAt into null; an
    // unknown eventId changes nothing.
    return executeUpdateNoResult("UPDATE Event SET updated_at=? WHERE id=?",
        new Object[] {__zonedDateTimeTypeConverter.fromOffsetDateTime(updatedAt), eventId}, continuation);
  }

  @Override
  public Object updateStatus(final String eventId, final ChatEventStatus status, Continuation<? super Integer> continuation) {
    // Resolves to 1 when the event exists and 0 otherwise, since id is the primary key.
    return executeUpdate("UPDATE Event SET status=? WHERE id=?", new Object[] {statusName(status), eventId}, continuation);
  }

  @Override
  public Object updateStatusAndId(final String serverEventId, final ChatEventStatus status, final String oldId,
      Continuation<? super Integer> continuation) {
    // Renames the primary key, so serverEventId must not already exist. With ON UPDATE NO ACTION
    // and foreign keys on, no Attachment or UnfurledMedia row may still reference oldId.
    return executeUpdate("UPDATE Event SET id=?, status=? WHERE id=?",
        new Object[] {serverEventId, statusName(status), oldId}, continuation);
  }

  @Override
  public Object updateAuthor(final String eventId, final long authorId, Continuation<? super Integer> continuation) {
    // authorId must match a User.id while foreign keys are on, or the update fails.
    return executeUpdate("UPDATE Event SET author_id=? WHERE id=?", new Object[] {authorId, eventId}, continuation);
  }

  @Override
  public Object updateAuthorForEventsPending(final long authorId, final ChatEventStatus status, Continuation<? super Integer> continuation) {
    // Reassigns every event with the given status and resolves to how many changed, for example 3
    // when three events match.
    return executeUpdate("UPDATE Event SET author_id=? WHERE status=?", new Object[] {authorId, statusName(status)}, continuation);
  }

  @Override
  public Object updateIsTypingEvent(final String newId, final String body, final OffsetDateTime createdAt, final ChatEventType type,
      final ChatEventStatus status, final String oldId, final boolean isUpdatingATypingEvent, Continuation<? super Unit> continuation) {
    // Also rewrites the id, under the same key rules as updateStatusAndId. updated_at and
    // author_id keep their old values, and the boolean is stored as 1 or 0.
    return executeUpdateNoResult("UPDATE Event SET id=?,body=?, created_at=?,type=?,status=?,isUpdatingATypingEvent=? WHERE id=?",
        new Object[] {
            newId,
            body,
            __zonedDateTimeTypeConverter.fromOffsetDateTime(createdAt),
            __chatEventTypeTypeConverter.fromChatEventType(type),
            statusName(status),
            isUpdatingATypingEvent,
            oldId
        }, continuation);
  }

  @Override
  public Object deleteEvent(final String id, Continuation<? super Unit> continuation) {
    // ON DELETE CASCADE also removes the event's Attachment and UnfurledMedia rows, since onOpen
    // turns foreign keys on.
    return executeUpdateNoResult("DELETE FROM Event WHERE id=?", new Object[] {id}, continuation);
  }

  @Override
  public Object deleteAllRows(Continuation<? super Unit> continuation) {
    // Empties Event and, through the cascades, Attachment and UnfurledMedia; User and Chat keep
    // their rows.
    return executeUpdateNoResult("DELETE FROM Event", new Object[0], continuation);
  }
}
