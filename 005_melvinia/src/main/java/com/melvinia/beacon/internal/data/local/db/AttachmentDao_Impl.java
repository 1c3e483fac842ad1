/*
 * Implements AttachmentDao over a RoomDatabase. The insert goes through an EntityInsertionAdapter
 * that binds all nine AttachmentDB columns. Delete and the three updates share executeUpdate,
 * which binds string arguments into a reusable prepared statement. Uri and ChatAttachmentStatus
 * values are turned into column strings by the two converters before they are bound.
 */
package com.melvinia.beacon.internal.data.local.db;

import android.net.Uri;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room DAO for the `Attachment` table, in the form Room generates. Every call runs its own
 * transaction inside CoroutinesRoom.execute.
 */
@SuppressWarnings("unchecked")
public final class AttachmentDao_Impl implements AttachmentDao {
  private final RoomDatabase __db;

  /**
   * The two converters map local_uri and status to and from their stored string form for both the
   * insert and the updates.
   */
  private final UriConverter __uriConverter = new UriConverter();

  private final ChatAttachmentStatusConverter __chatAttachmentStatusConverter = new ChatAttachmentStatusConverter();

  private final EntityInsertionAdapter<AttachmentDB> __insertionAdapterOfAttachmentDB;

  /**
   * Each shared statement is compiled once and reused between calls, so every acquire must be
   * paired with a release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLocalUri;

  /**
   * Used by the updateLocalUri overload that also sets status.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateLocalUri_1;

  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  public AttachmentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAttachmentDB = new EntityInsertionAdapter<AttachmentDB>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indexes 1 to 9 used in bind below.
        return "INSERT OR REPLACE INTO `Attachment` (`id`,`event_id`,`name`,`url`,`size`,`mime`,`thumbnail_url`,`local_uri`,`status`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AttachmentDB value) {
        // id, event_id and status are non-null in AttachmentDB, so they are bound without a null
        // check.
        stmt.bindString(1, value.getId());
        stmt.bindString(2, value.getChatEventId());
        bindNullableString(stmt, 3, value.getName());
        bindNullableString(stmt, 4, value.getUrl());
        // size is a nullable Long: null binds SQL NULL and 2048 binds 2048.
        if (value.getSize() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getSize());
        }
        bindNullableString(stmt, 6, value.getMime());
        bindNullableString(stmt, 7, value.getThumbnailUrl());
        // Whatever string the converter returns is stored, and a null result binds NULL.
        bindNullableString(stmt, 8, __uriConverter.fromUri(value.getLocalUri()));
        stmt.bindString(9, __chatAttachmentStatusConverter.fromChatAttachmentStatus(value.getStatus()));
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Attachment WHERE id = ?";
      }
    };
    this.__preparedStmtOfUpdateLocalUri = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE Attachment SET local_uri = ? WHERE id = ?";
      }
    };
    this.__preparedStmtOfUpdateLocalUri_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE Attachment SET local_uri = ?, status = ? WHERE id = ?";
      }
    };
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE Attachment SET status = ? WHERE id = ?";
      }
    };
  }

  private static void bindNullableString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  /**
   * Runs one prepared UPDATE/DELETE in its own transaction; the arguments are bound in order, a
   * null one as SQL NULL.
   */
  private Object executeUpdate(final SharedSQLiteStatement statement, final String[] args, Continuation<? super Unit> continuation) {
    // The true flag asks CoroutinesRoom to run the callable as a write in a transaction context.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = statement.acquire();
        // Argument i fills placeholder i+1, so the array must follow the query's order. For
        // updateStatus, {status, id} fills "status = ?" and then "id = ?".
        for (int _i = 0; _i < args.length; _i++) {
          bindNullableString(_stmt, _i + 1, args[_i]);
        }
        __db.beginTransaction();
        try {
          // The count of changed rows is discarded, so an id with no row completes normally.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // endTransaction commits only if setTransactionSuccessful was reached. If
          // executeUpdateDelete throws, the change is rolled back.
          __db.endTransaction();
          // Releasing in finally returns the statement for the next call even when the update
          // fails.
          statement.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object insertAttachment(final AttachmentDB attachment, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter's INSERT OR REPLACE swaps out any row with the same id instead of failing.
          __insertionAdapterOfAttachmentDB.insert(attachment);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object delete(final String id, Continuation<? super Unit> continuation) {
    return executeUpdate(__preparedStmtOfDelete, new String[] {id}, continuation);
  }

  @Override
  public Object updateLocalUri(final String id, final Uri localUri, Continuation<? super Unit> continuation) {
    // The converted Uri comes first because local_uri is the first placeholder, and id is last.
    return executeUpdate(__preparedStmtOfUpdateLocalUri, new String[] {__uriConverter.fromUri(localUri), id}, continuation);
  }

  @Override
  public Object updateLocalUri(final String id, final Uri localUri, final ChatAttachmentStatus status, Continuation<? super Unit> continuation) {
    // The three values follow the query: local_uri, then status, then id.
    return executeUpdate(__preparedStmtOfUpdateLocalUri_1, new String[] {
        __uriConverter.fromUri(localUri),
        __chatAttachmentStatusConverter.fromChatAttachmentStatus(status),
        id
    }, continuation);
  }

  @Override
  public Object updateStatus(final String id, final ChatAttachmentStatus status, Continuation<? super Unit> continuation) {
    // The status string fills the SET placeholder before the id fills the WHERE placeholder.
    return executeUpdate(__preparedStmtOfUpdateStatus, new String[] {
        __chatAttachmentStatusConverter.fromChatAttachmentStatus(status),
        id
    }, continuation);
  }
}
