/*
 * Builds and owns the Room-managed SQLite database for chat data. createOpenHelper wraps a
 * RoomOpenHelper delegate that creates the schema, drops it on destructive migration, turns on
 * foreign keys and starts invalidation tracking on each open, and forwards every lifecycle step to
 * the registered callbacks. The resulting helper comes from the configured factory. The
 * invalidation tracker watches the same tables that clearAllTables empties. Each DAO getter hands
 * out an implementation constructed with this database, through which it runs its queries and
 * transactions.
 */
package com.melvinia.beacon.internal.data.local.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * Room database over five tables: User, Event, Attachment, Chat and UnfurledMedia (schema version
 * 6). Room finds this class by name at run time. Each DAO is created lazily, once per database
 * instance.
 */
@SuppressWarnings("unchecked")
public final class ChatDatabase_Impl extends ChatDatabase {
  /**
   * Volatile so that the unsynchronized first check in chatEnvelopeDao sees a fully built DAO
   * published by another thread; the same holds for the four fields below.
   */
  private volatile ChatEnvelopeDAO _chatEnvelopeDAO;

  private volatile ChatEventDao _chatEventDao;

  private volatile AttachmentDao _attachmentDao;

  private volatile UserDao _userDao;

  private volatile UnfurledMediaDao _unfurledMediaDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // RoomOpenHelper compares version 6 with the version stored in the file to decide between
    // creating, migrating (here: dropping, as the database falls back to destructive migration)
    // or opening.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `User` (`id` INTEGER NOT NULL, `type` TEXT NOT NULL, `displayName` TEXT, `initials` TEXT, `photo` TEXT, PRIMARY KEY(`id`))");
        // author_id may be NULL. With foreign keys on, a non-null value must match a User.id, and
        // ON DELETE NO ACTION blocks deleting a user that events still reference.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Event` (`id` TEXT NOT NULL, `body` TEXT, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `status` TEXT NOT NULL, `type` TEXT NOT NULL, `author_id` INTEGER, `isUpdatingATypingEvent` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`author_id`) REFERENCES `User`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Event_created_at` ON `Event` (`created_at`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Event_author_id` ON `Event` (`author_id`)");
        // Deleting an Event removes its attachments through ON DELETE CASCADE. The event_id index
        // below serves that lookup and the per-event attachment queries.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Attachment` (`id` TEXT NOT NULL, `event_id` TEXT NOT NULL, `name` TEXT, `url` TEXT, `size` INTEGER, `mime` TEXT, `thumbnail_url` TEXT, `local_uri` TEXT, `status` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`event_id`) REFERENCES `Event`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Attachment_event_id` ON `Attachment` (`event_id`)");
        // customer_id is required and agent_id is optional; while foreign keys are on, both must
        // name existing users.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Chat` (`id` TEXT NOT NULL, `customer_id` INTEGER NOT NULL, `agent_id` INTEGER, `attachmentCount` INTEGER NOT NULL, `messagesCount` INTEGER NOT NULL, `unreadMessages` INTEGER NOT NULL, `created_at` TEXT NOT NULL, `updated_at` TEXT, `ended_at` TEXT, `pusherPresence` TEXT NOT NULL, `pusherPrivate` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`agent_id`) REFERENCES `User`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`customer_id`) REFERENCES `User`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Chat_customer_id` ON `Chat` (`customer_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Chat_agent_id` ON `Chat` (`agent_id`)");
        // The composite key lets one event hold several URLs, but each URL only once; a second row
        // with the same event_id and url conflicts with the primary key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UnfurledMedia` (`event_id` TEXT NOT NULL, `url` TEXT NOT NULL, `type` TEXT, `title` TEXT, `description` TEXT, `thumbnailUrl` TEXT, `mime` TEXT, `html` TEXT, PRIMARY KEY(`event_id`, `url`), FOREIGN KEY(`event_id`) REFERENCES `Event`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_UnfurledMedia_event_id` ON `UnfurledMedia` (`event_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash must equal the one passed to RoomOpenHelper below, or the file is not accepted
        // on a later open.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b3a0c6e1f27d4c58a9e6d0f4c1b7e2a6')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `User`");
        _db.execSQL("DROP TABLE IF EXISTS `Event`");
        _db.execSQL("DROP TABLE IF EXISTS `Attachment`");
        _db.execSQL("DROP TABLE IF EXISTS `Chat`");
        _db.execSQL("DROP TABLE IF EXISTS `UnfurledMedia`");
        // mCallbacks is null when no callback was registered, so each loop is guarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // PrePopulateRoomCallback inserts the default users from here.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        // SQLite starts each connection with foreign keys off, so this runs on every open. Without
        // it, the cascades on Attachment and UnfurledMedia and the user references are not
        // enforced.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares the tracker on this connection; the LiveData refreshes built on
        // createInvalidationTracker depend on it.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes the sync triggers Room keeps for FTS tables before migration SQL runs; none of
        // the five tables here is an FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "b3a0c6e1f27d4c58a9e6d0f4c1b7e2a6", "c94e2f0d8a6b41e7b5d3a2f1e0c9b8a7");
    // A null name gives an in-memory database under SupportSQLiteOpenHelper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // LiveData queries are refreshed when one of these tables changes.
    return new InvalidationTracker(this, "User", "Event", "Attachment", "Chat", "UnfurledMedia");
  }

  /**
   * Removes rows only; the schema and room_master_table stay intact.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since the deletes, checkpoint and VACUUM all block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Uses the RoomDatabase transaction rather than the raw connection, so the invalidation
      // tracker learns of the emptied tables when it ends.
      super.beginTransaction();
      // Foreign key checks wait until commit, when every table is already empty.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // Children are deleted first: Attachment and UnfurledMedia, then Event, which they
      // reference, then Chat, and last User, which both Event and Chat reference.
      _db.execSQL("DELETE FROM `Attachment`");
      _db.execSQL("DELETE FROM `UnfurledMedia`");
      _db.execSQL("DELETE FROM `Event`");
      _db.execSQL("DELETE FROM `Chat`");
      _db.execSQL("DELETE FROM `User`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends: a full WAL checkpoint copies the committed deletes into
      // the main database file before VACUUM shrinks it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction. When the caller still holds an outer one, VACUUM is
      // skipped, and the rows are gone but their space is not reclaimed.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ChatEnvelopeDAO chatEnvelopeDao() {
    // Fast path without the lock once the DAO exists. The synchronized block checks again, so two
    // racing first calls build only one instance; the four getters below follow the same pattern.
    if (_chatEnvelopeDAO != null) {
      return _chatEnvelopeDAO;
    }
    synchronized (this) {
      if (_chatEnvelopeDAO == null) {
        _chatEnvelopeDAO = new ChatEnvelopeDAO_Impl(this);
      }
      return _chatEnvelopeDAO;
    }
  }

  @Override
  public ChatEventDao chatEventDao() {
    if (_chatEventDao != null) {
      return _chatEventDao;
    }
    synchronized (this) {
      if (_chatEventDao == null) {
        _chatEventDao = new ChatEventDao_Impl(this);
      }
      return _chatEventDao;
    }
  }

  @Override
  public AttachmentDao attachmentDao() {
    if (_attachmentDao != null) {
      return _attachmentDao;
    }
    synchronized (this) {
      if (_attachmentDao == null) {
        _attachmentDao = new AttachmentDao_Impl(this);
      }
      return _attachmentDao;
    }
  }

  @Override
  public UserDao userDao() {
    if (_userDao != null) {
      return _userDao;
    }
    synchronized (this) {
      if (_userDao == null) {
        _userDao = new UserDao_Impl(this);
      }
      return _userDao;
    }
  }

  @Override
  public UnfurledMediaDao unfurledMediaDao() {
    if (_unfurledMediaDao != null) {
      return _unfurledMediaDao;
    }
    synchronized (this) {
      if (_unfurledMediaDao == null) {
        _unfurledMediaDao = new UnfurledMediaDao_Impl(this);
      }
      return _unfurledMediaDao;
    }
  }
}
