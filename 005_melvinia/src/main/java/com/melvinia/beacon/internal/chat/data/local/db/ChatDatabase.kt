/*
 * Opens one shared Room database for chat users, events, attachments, envelopes and unfurled
 * media. getDatabase builds it on first use and caches it. When the database file is first
 * created, a callback seeds two default users on a background executor. resetDatabase empties
 * every table and reseeds the same users.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities =
        [
            UserDb::class,
            ChatEventDb::class,
            AttachmentDb::class,
            ChatEnvelopeDb::class,
            UnfurledMediaDb::class
        ], version = 5, exportSchema = false)
@TypeConverters(
    DateConverter::class,
    ChatEventTypeConverter::class,
    AuthorTypeConverter::class,
    ChatEventStatusConverter::class,
    AttachmentStatusConverter::class)
internal abstract class ChatDatabase : RoomDatabase() {
  companion object {

    @Volatile private var instance: ChatDatabase? = null

    /**
     * Double-checked locking: the lock is taken only while instance is null, and the value is
     * checked again inside it, so concurrent first callers build only one database.
     */
    fun getDatabase(context: Context): ChatDatabase =
        instance
            ?: synchronized(this) { instance ?: buildDatabase(context).also { instance = it } }

    private fun buildDatabase(context: Context): ChatDatabase {
      return Room.databaseBuilder(
              context.applicationContext, ChatDatabase::class.java, "chatDB")
          .fallbackToDestructiveMigration()
          .addCallback(DatabaseCallback(context))
          .build()
    }

    class DatabaseCallback(
        private val context: Context,
    ) : Callback() {
      /**
       * Seeding goes through the DAO, so it needs the ChatDatabase from getDatabase rather than
       * the raw db handed to this callback.
       */
      override fun onCreate(db: SupportSQLiteDatabase) {
        super.onCreate(db)
        // Seed the default records once the database has been created
        AppExecutors.execute { getDatabase(context).seedData() }
      }
    }
  }

  abstract fun getConversationDao(): ChatConversationDao

  abstract fun getMessageDao(): ChatEventRelations

  abstract fun getAttachmentDao(): ChatAttachmentDao

  abstract fun getEntityDao(): ChatDraftDao

  abstract fun getPendingDao(): ChatUserDao

  /**
   * Room's clearAllTables throws when called on the main thread, so call this from a background
   * thread. The seed step puts the default users back after the wipe.
   */
  fun resetDatabase() {
    clearAllTables()
    seedData()
  }

  private fun seedData() {
    getEntityDao().insertAll(listOf(SeedRecords.systemUser(), SeedRecords.customerUser()))
  }
}
