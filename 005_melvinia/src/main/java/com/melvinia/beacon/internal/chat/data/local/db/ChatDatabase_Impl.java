/*
 * Implements the chat store's Room database over five tables: User, Event, Attachment, Chat and
 * UnfurledMedia. The open helper built in createOpenHelper creates the schema on first use, drops
 * it for destructive migration, turns on foreign keys on every open and checks the live schema
 * against the expected one table by table. The invalidation tracker watches the same five tables,
 * clearAllTables empties them in one transaction, and each DAO getter lazily builds one DAO bound
 * to this database. Foreign keys tie Event and Chat rows to User ids, and tie Attachment and
 * UnfurledMedia rows to Event ids, which are deleted along with their event.
 */
package com.melvinia.beacon.internal.chat.data.local.db;

import android.os.Build.VERSION;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Concrete ChatDatabase whose methods work through the mDatabase handle, the mCallbacks list and
 * the open helper inherited from RoomDatabase.
 */
public final class ChatDatabase_Impl extends ChatDatabase {
    /**
     * Each DAO field starts null and is set at most once by its getter. Volatile lets the unlocked
     * fast-path read in a getter see a fully built DAO that another thread wrote.
     */
    private volatile AttachmentDao _attachmentDao;
    private volatile ChatDao _chatDao;
    private volatile EventDao _eventDao;
    private volatile UnfurledMediaDao _unfurledMediaDao;
    private volatile UserDao _userDao;

    /**
     * RoomDatabase calls this during setup. It wraps a RoomOpenHelper, which drives the delegate
     * below, in a SupportSQLiteOpenHelper made by the configured factory under the configured
     * database name.
     */
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // The delegate is built for schema version 5. The two strings passed after it are the
        // identity and legacy hashes that RoomOpenHelper compares with the value stored in
        // room_master_table, and opening fails when the stored hash matches neither.
        return databaseConfiguration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context).name(databaseConfiguration.name).callback(new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(5) {
            // RoomOpenHelper calls this when it creates the database, and again after
            // dropAllTables during a destructive migration. IF NOT EXISTS keeps each statement
            // harmless if the object is already there, and parent tables are listed before the
            // tables that refer to them.
            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `User` (`id` INTEGER NOT NULL, `type` TEXT NOT NULL, `displayName` TEXT, `initials` TEXT, `photo` TEXT, PRIMARY KEY(`id`))");
                // author_id is nullable, so an event may have no author. When it is set, it must
                // match a User id, and NO ACTION refuses to delete that user while the event still
                // refers to it, once foreign keys are on in onOpen.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `Event` (`id` TEXT NOT NULL, `body` TEXT, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `status` TEXT NOT NULL, `type` TEXT NOT NULL, `author_id` INTEGER, `isUpdatingATypingEvent` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`author_id`) REFERENCES `User`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
                supportSQLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_Event_created_at` ON `Event` (`created_at`)");
                supportSQLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_Event_author_id` ON `Event` (`author_id`)");
                // ON DELETE CASCADE removes an event's attachments when the event row is deleted.
                // event_id is NOT NULL, so every attachment belongs to an event.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `Attachment` (`id` TEXT NOT NULL, `event_id` TEXT NOT NULL, `name` TEXT, `url` TEXT, `size` INTEGER, `mime` TEXT, `thumbnail_url` TEXT, `local_uri` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`event_id`) REFERENCES `Event`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                supportSQLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_Attachment_event_id` ON `Attachment` (`event_id`)");
                // customer_id must name a User, while agent_id may be null. Both are checked
                // against User with NO ACTION, so a user that a chat still refers to cannot be
                // deleted.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `Chat` (`id` TEXT NOT NULL, `customer_id` INTEGER NOT NULL, `agent_id` INTEGER, `attachmentCount` INTEGER NOT NULL, `messagesCount` INTEGER NOT NULL, `unreadMessages` INTEGER NOT NULL, `created_at` TEXT NOT NULL, `updated_at` TEXT, `ended_at` TEXT, `pusherPresence` TEXT NOT NULL, `pusherPrivate` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`agent_id`) REFERENCES `User`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`customer_id`) REFERENCES `User`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
                supportSQLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_Chat_customer_id` ON `Chat` (`customer_id`)");
                supportSQLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_Chat_agent_id` ON `Chat` (`agent_id`)");
                // The primary key is the pair (event_id, url). One event can hold several media
                // rows, but only one per url, and the rows go away with their event through the
                // cascade.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `UnfurledMedia` (`event_id` TEXT NOT NULL, `url` TEXT NOT NULL, `type` TEXT, `title` TEXT, `description` TEXT, `thumbnailUrl` TEXT, `mime` TEXT, `html` TEXT, PRIMARY KEY(`event_id`, `url`), FOREIGN KEY(`event_id`) REFERENCES `Event`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                supportSQLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_UnfurledMedia_event_id` ON `UnfurledMedia` (`event_id`)");
                // room_master_table holds the identity hash that is checked on later opens. INSERT
                // OR REPLACE on a fixed id keeps it at a single row, and the stored hash must stay
                // equal to the first hash string passed to RoomOpenHelper.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5137d391378e6204a0f5cd95e5912b17')");
            }

            // Used for destructive migration: the data in all five tables is lost, then each
            // registered callback gets onDestructiveMigration with the same database handle.
            // room_master_table is not dropped here.
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `User`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `Event`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `Attachment`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `Chat`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `UnfurledMedia`");
                // mCallbacks is null when no callbacks were registered, hence the check. The size
                // is read once before the loop runs.
                if (ChatDatabase_Impl.this.mCallbacks != null) {
                    int size = ChatDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) ChatDatabase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(supportSQLiteDatabase);
                    }
                }
            }

            // RoomOpenHelper calls this after createAllTables on a new database. It hands that
            // database to every registered callback's onCreate.
            protected void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                if (ChatDatabase_Impl.this.mCallbacks != null) {
                    int size = ChatDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) ChatDatabase_Impl.this.mCallbacks.get(i)).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            // The order matters here. The handle is stored first, foreign keys are switched on
            // next, and the invalidation tracker is set up before the callbacks run. Queries a
            // callback issues therefore already enforce foreign keys and are tracked.
            public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                ChatDatabase_Impl.this.mDatabase = supportSQLiteDatabase;
                // SQLite leaves foreign-key enforcement off on each new connection by default, so
                // it must be enabled on every open. Without it, the CASCADE and NO ACTION rules in
                // the schema would not be applied.
                supportSQLiteDatabase.execSQL("PRAGMA foreign_keys = ON");
                // Prepares the tracker from createInvalidationTracker on this connection, so later
                // writes to the five tables can be reported to observers.
                ChatDatabase_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
                if (ChatDatabase_Impl.this.mCallbacks != null) {
                    int size = ChatDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) ChatDatabase_Impl.this.mCallbacks.get(i)).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            // Before migrations run, DBUtil drops any FTS sync triggers that are present in the
            // database.
            public void onPreMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                DBUtil.dropFtsSyncTriggers(supportSQLiteDatabase);
            }

            public void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            }

            // Builds the expected TableInfo for each table and compares it with TableInfo.read on
            // the live database, in the order User, Event, Attachment, Chat, UnfurledMedia. The
            // first mismatch ends the check and returns false with an Expected/Found message, and
            // the result is valid only when all five tables match. RoomOpenHelper raises an
            // invalid result as an error carrying this message.
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase supportSQLiteDatabase) {
                HashMap userColumns = new HashMap(5);
                // Column takes the name, declared type, not-null flag, position in the primary key
                // (0 when the column is not part of it), default value and the column's source.
                // For example, id here is INTEGER, not null, at primary-key position 1.
                userColumns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                userColumns.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                userColumns.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, 1));
                userColumns.put("initials", new TableInfo.Column("initials", "TEXT", false, 0, null, 1));
                userColumns.put("photo", new TableInfo.Column("photo", "TEXT", false, 0, null, 1));
                // User declares no foreign keys or indices, so both expected sets are empty.
                HashSet userForeignKeys = new HashSet(0);
                HashSet userIndices = new HashSet(0);
                TableInfo userInfo = new TableInfo("User", userColumns, userForeignKeys, userIndices);
                TableInfo userExisting = TableInfo.read(supportSQLiteDatabase, "User");
                if (userInfo.equals(userExisting)) {
                    HashMap eventColumns = new HashMap(8);
                    eventColumns.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                    eventColumns.put("body", new TableInfo.Column("body", "TEXT", false, 0, null, 1));
                    eventColumns.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, 1));
                    eventColumns.put("updated_at", new TableInfo.Column("updated_at", "TEXT", true, 0, null, 1));
                    eventColumns.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
                    eventColumns.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                    eventColumns.put("author_id", new TableInfo.Column("author_id", "INTEGER", false, 0, null, 1));
                    eventColumns.put("isUpdatingATypingEvent", new TableInfo.Column("isUpdatingATypingEvent", "INTEGER", true, 0, null, 1));
                    HashSet eventForeignKeys = new HashSet(1);
                    // ForeignKey takes the referenced table, the ON DELETE action and the ON
                    // UPDATE action, then the local columns and the referenced columns. This one
                    // matches the author_id clause in createAllTables.
                    eventForeignKeys.add(new TableInfo.ForeignKey("User", "NO ACTION", "NO ACTION", Arrays.asList(new String[]{"author_id"}), Arrays.asList(new String[]{"id"})));
                    HashSet eventIndices = new HashSet(2);
                    // Index takes a name, a unique flag and the columns. Both Event indices are
                    // non-unique and must carry exactly the names used in createAllTables.
                    eventIndices.add(new TableInfo.Index("index_Event_created_at", false, Arrays.asList(new String[]{"created_at"})));
                    eventIndices.add(new TableInfo.Index("index_Event_author_id", false, Arrays.asList(new String[]{"author_id"})));
                    TableInfo eventInfo = new TableInfo("Event", eventColumns, eventForeignKeys, eventIndices);
                    TableInfo eventExisting = TableInfo.read(supportSQLiteDatabase, "Event");
                    if (eventInfo.equals(eventExisting)) {
                        HashMap attachmentColumns = new HashMap(8);
                        attachmentColumns.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                        attachmentColumns.put("event_id", new TableInfo.Column("event_id", "TEXT", true, 0, null, 1));
                        attachmentColumns.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                        attachmentColumns.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, 1));
                        attachmentColumns.put("size", new TableInfo.Column("size", "INTEGER", false, 0, null, 1));
                        attachmentColumns.put("mime", new TableInfo.Column("mime", "TEXT", false, 0, null, 1));
                        attachmentColumns.put("thumbnail_url", new TableInfo.Column("thumbnail_url", "TEXT", false, 0, null, 1));
                        attachmentColumns.put("local_uri", new TableInfo.Column("local_uri", "TEXT", false, 0, null, 1));
                        HashSet attachmentForeignKeys = new HashSet(1);
                        // Here the ON DELETE action is CASCADE, matching the Attachment table
                        // definition, so a table created without the cascade fails this check.
                        attachmentForeignKeys.add(new TableInfo.ForeignKey("Event", "CASCADE", "NO ACTION", Arrays.asList(new String[]{"event_id"}), Arrays.asList(new String[]{"id"})));
                        HashSet attachmentIndices = new HashSet(1);
                        attachmentIndices.add(new TableInfo.Index("index_Attachment_event_id", false, Arrays.asList(new String[]{"event_id"})));
                        TableInfo attachmentInfo = new TableInfo("Attachment", attachmentColumns, attachmentForeignKeys, attachmentIndices);
                        TableInfo attachmentExisting = TableInfo.read(supportSQLiteDatabase, "Attachment");
                        if (attachmentInfo.equals(attachmentExisting)) {
                            HashMap chatColumns = new HashMap(11);
                            chatColumns.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                            chatColumns.put("customer_id", new TableInfo.Column("customer_id", "INTEGER", true, 0, null, 1));
                            chatColumns.put("agent_id", new TableInfo.Column("agent_id", "INTEGER", false, 0, null, 1));
                            chatColumns.put("attachmentCount", new TableInfo.Column("attachmentCount", "INTEGER", true, 0, null, 1));
                            chatColumns.put("messagesCount", new TableInfo.Column("messagesCount", "INTEGER", true, 0, null, 1));
                            chatColumns.put("unreadMessages", new TableInfo.Column("unreadMessages", "INTEGER", true, 0, null, 1));
                            chatColumns.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, 1));
                            chatColumns.put("updated_at", new TableInfo.Column("updated_at", "TEXT", false, 0, null, 1));
                            chatColumns.put("ended_at", new TableInfo.Column("ended_at", "TEXT", false, 0, null, 1));
                            chatColumns.put("pusherPresence", new TableInfo.Column("pusherPresence", "TEXT", true, 0, null, 1));
                            chatColumns.put("pusherPrivate", new TableInfo.Column("pusherPrivate", "TEXT", true, 0, null, 1));
                            HashSet chatForeignKeys = new HashSet(2);
                            // Chat lists two foreign keys into User. They are held in a set, so
                            // their order does not affect the comparison.
                            chatForeignKeys.add(new TableInfo.ForeignKey("User", "NO ACTION", "NO ACTION", Arrays.asList(new String[]{"agent_id"}), Arrays.asList(new String[]{"id"})));
                            chatForeignKeys.add(new TableInfo.ForeignKey("User", "NO ACTION", "NO ACTION", Arrays.asList(new String[]{"customer_id"}), Arrays.asList(new String[]{"id"})));
                            HashSet chatIndices = new HashSet(2);
                            chatIndices.add(new TableInfo.Index("index_Chat_customer_id", false, Arrays.asList(new String[]{"customer_id"})));
                            chatIndices.add(new TableInfo.Index("index_Chat_agent_id", false, Arrays.asList(new String[]{"agent_id"})));
                            TableInfo chatInfo = new TableInfo("Chat", chatColumns, chatForeignKeys, chatIndices);
                            TableInfo chatExisting = TableInfo.read(supportSQLiteDatabase, "Chat");
                            if (chatInfo.equals(chatExisting)) {
                                HashMap unfurledMediaColumns = new HashMap(8);
                                unfurledMediaColumns.put("event_id", new TableInfo.Column("event_id", "TEXT", true, 1, null, 1));
                                // url has primary-key position 2, after event_id at position 1,
                                // which records the composite key order (event_id, url). A table
                                // whose key lists the columns the other way round would not match.
                                unfurledMediaColumns.put("url", new TableInfo.Column("url", "TEXT", true, 2, null, 1));
                                unfurledMediaColumns.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
                                unfurledMediaColumns.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
                                unfurledMediaColumns.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
                                unfurledMediaColumns.put("thumbnailUrl", new TableInfo.Column("thumbnailUrl", "TEXT", false, 0, null, 1));
                                unfurledMediaColumns.put("mime", new TableInfo.Column("mime", "TEXT", false, 0, null, 1));
                                unfurledMediaColumns.put("html", new TableInfo.Column("html", "TEXT", false, 0, null, 1));
                                HashSet unfurledMediaForeignKeys = new HashSet(1);
                                unfurledMediaForeignKeys.add(new TableInfo.ForeignKey("Event", "CASCADE", "NO ACTION", Arrays.asList(new String[]{"event_id"}), Arrays.asList(new String[]{"id"})));
                                HashSet unfurledMediaIndices = new HashSet(1);
                                unfurledMediaIndices.add(new TableInfo.Index("index_UnfurledMedia_event_id", false, Arrays.asList(new String[]{"event_id"})));
                                TableInfo unfurledMediaInfo = new TableInfo("UnfurledMedia", unfurledMediaColumns, unfurledMediaForeignKeys, unfurledMediaIndices);
                                TableInfo unfurledMediaExisting = TableInfo.read(supportSQLiteDatabase, "UnfurledMedia");
                                if (unfurledMediaInfo.equals(unfurledMediaExisting)) {
                                    // Reached only when all five tables matched.
                                    return new RoomOpenHelper.ValidationResult(true, null);
                                }
                                // The message names the table and its entity class, then prints
                                // the expected and the found descriptions so a mismatch can be
                                // compared field by field.
                                StringBuilder sb = new StringBuilder();
                                sb.append("UnfurledMedia(com.melvinia.beacon.internal.chat.data.local.db.UnfurledMediaDB).\n Expected:\n");
                                sb.append(unfurledMediaInfo);
                                sb.append("\n Found:\n");
                                sb.append(unfurledMediaExisting);
                                return new RoomOpenHelper.ValidationResult(false, sb.toString());
                            }
                            // Reached when Chat differs; the UnfurledMedia check never runs in
                            // this case.
                            StringBuilder sb2 = new StringBuilder();
                            sb2.append("Chat(com.melvinia.beacon.internal.chat.data.local.db.ChatEnvelopeDB).\n Expected:\n");
                            sb2.append(chatInfo);
                            sb2.append("\n Found:\n");
                            sb2.append(chatExisting);
                            return new RoomOpenHelper.ValidationResult(false, sb2.toString());
                        }
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append("Attachment(com.melvinia.beacon.internal.chat.data.local.db.AttachmentDB).\n Expected:\n");
                        sb3.append(attachmentInfo);
                        sb3.append("\n Found:\n");
                        sb3.append(attachmentExisting);
                        return new RoomOpenHelper.ValidationResult(false, sb3.toString());
                    }
                    StringBuilder sb4 = new StringBuilder();
                    sb4.append("Event(com.melvinia.beacon.internal.chat.data.local.db.ChatEventDB).\n Expected:\n");
                    sb4.append(eventInfo);
                    sb4.append("\n Found:\n");
                    sb4.append(eventExisting);
                    return new RoomOpenHelper.ValidationResult(false, sb4.toString());
                }
                // User is checked first, so a User mismatch is reported even if later tables also
                // differ.
                StringBuilder sb5 = new StringBuilder();
                sb5.append("User(com.melvinia.beacon.internal.chat.data.local.db.UserDB).\n Expected:\n");
                sb5.append(userInfo);
                sb5.append("\n Found:\n");
                sb5.append(userExisting);
                return new RoomOpenHelper.ValidationResult(false, sb5.toString());
            }
        }, "5137d391378e6204a0f5cd95e5912b17", "5a015d9656d944d96c08f2572bc77364")).build());
    }

    /**
     * The two empty maps mean that no shadow tables and no views feed into tracking. The tracker
     * watches exactly the five listed tables, so a write to any of them notifies the observers
     * registered on that table.
     */
    protected InvalidationTracker createInvalidationTracker() {
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(0);
        return new InvalidationTracker(this, hashMap, hashMap2, "User", "Event", "Attachment", "Chat", "UnfurledMedia");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless main-thread queries were allowed, because the clear
        // below blocks on disk work.
        super.assertNotMainThread();
        SupportSQLiteDatabase supportSQLiteDatabase = this.getOpenHelper().getWritableDatabase();
        // Deferred foreign keys need API 21; older versions switch the checks off instead.
        boolean vSdkInt = VERSION.SDK_INT >= 21;
        try {
            if (!vSdkInt) {
                supportSQLiteDatabase.execSQL("PRAGMA foreign_keys = FALSE");
            }
            super.beginTransaction();
            if (vSdkInt) {
                // Deferring the checks to commit lets rows that refer to each other be deleted in
                // any order inside the transaction. The commit still fails if any reference is
                // left dangling.
                supportSQLiteDatabase.execSQL("PRAGMA defer_foreign_keys = TRUE");
            }
            // With foreign keys on, deleting Event already cascades to the Attachment and
            // UnfurledMedia rows tied to those events. When foreign keys are off, below API 21, no
            // cascade happens, so the explicit deletes that follow still empty those tables. Chat
            // and Event are emptied before User, whose ids they reference.
            supportSQLiteDatabase.execSQL("DELETE FROM `Event`");
            supportSQLiteDatabase.execSQL("DELETE FROM `Chat`");
            supportSQLiteDatabase.execSQL("DELETE FROM `User`");
            supportSQLiteDatabase.execSQL("DELETE FROM `Attachment`");
            supportSQLiteDatabase.execSQL("DELETE FROM `UnfurledMedia`");
            // If any delete throws, this line is skipped and endTransaction below rolls back every
            // delete.
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            if (!vSdkInt) {
                supportSQLiteDatabase.execSQL("PRAGMA foreign_keys = TRUE");
            }
            supportSQLiteDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while a caller still holds
            // an outer one. Otherwise it rebuilds the file to reclaim the space freed by the
            // deletes.
            if (!supportSQLiteDatabase.inTransaction()) {
                supportSQLiteDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override
    public UserDao userDao() {
        // Double-checked locking: the unlocked read serves the common case, and the second check
        // under the lock stops two threads from each building a UserDaoImpl. Every call returns
        // the same instance, bound to this database.
        if (this._userDao != null) {
            return this._userDao;
        }
        synchronized (this) {
            if (this._userDao == null) {
                this._userDao = new UserDaoImpl(this);
            }
            return this._userDao;
        }
    }

    @Override
    public EventDao eventDao() {
        // Same double-checked pattern as userDao, giving one EventDaoImpl per database instance.
        if (this._eventDao != null) {
            return this._eventDao;
        }
        synchronized (this) {
            if (this._eventDao == null) {
                this._eventDao = new EventDaoImpl(this);
            }
            return this._eventDao;
        }
    }

    @Override
    public AttachmentDao attachmentDao() {
        // Same pattern again, so every caller shares a single AttachmentDaoImpl.
        if (this._attachmentDao != null) {
            return this._attachmentDao;
        }
        synchronized (this) {
            if (this._attachmentDao == null) {
                this._attachmentDao = new AttachmentDaoImpl(this);
            }
            return this._attachmentDao;
        }
    }

    @Override
    public ChatDao chatDao() {
        // Same pattern; the lock is this database object, which the other DAO getters share.
        if (this._chatDao != null) {
            return this._chatDao;
        }
        synchronized (this) {
            if (this._chatDao == null) {
                this._chatDao = new ChatDaoImpl(this);
            }
            return this._chatDao;
        }
    }

    @Override
    public UnfurledMediaDao unfurledMediaDao() {
        // Same pattern, building the UnfurledMediaDaoImpl only on the first call.
        if (this._unfurledMediaDao != null) {
            return this._unfurledMediaDao;
        }
        synchronized (this) {
            if (this._unfurledMediaDao == null) {
                this._unfurledMediaDao = new UnfurledMediaDaoImpl(this);
            }
            return this._unfurledMediaDao;
        }
    }
}
