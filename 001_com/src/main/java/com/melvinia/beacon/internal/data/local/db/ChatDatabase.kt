/*
 * Room database for chat users, events, attachments, envelopes and unfurled media, shared as a
 * single instance through getInstance. A version change with no migration discards the existing
 * data, and a PrePopulateRoomCallback is registered on build; reset clears every table and
 * reinserts the default system author and placeholder customer users through prePopulate.
 */
package com.melvinia.beacon.internal.data.local.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [
        UserDB::class,
        ChatEventDB::class,
        AttachmentDB::class,
        ChatEnvelopeDB::class,
        UnfurledMediaDB::class
    ],
    version = 6,
    exportSchema = false
)
@TypeConverters(
    ZonedDateTimeTypeConverter::class,
    ChatEventTypeTypeConverter::class,
    ChatEventStatusConverter::class,
    AuthorTypeTypeConverter::class,
    UriConverter::class,
    ChatAttachmentStatusConverter::class
)
internal abstract class ChatDatabase : RoomDatabase() {

    abstract fun chatEnvelopeDao(): ChatEnvelopeDAO

    abstract fun chatEventDao(): ChatEventDao

    abstract fun attachmentDao(): AttachmentDao

    abstract fun userDao(): UserDao

    abstract fun unfurledMediaDao(): UnfurledMediaDao

    suspend fun reset() {
        val callback = this
        // clearAllTables also deletes the default users, so prePopulate has to run after it to
        // restore them.
        clearAllTables()
        callback.prePopulate()
    }

    internal suspend fun prePopulate() {
        userDao().insert(
            listOf(DefaultUsers.SYSTEM_AUTHOR, DefaultUsers.PLACEHOLDER_CUSTOMER_DB)
        )
    }

    companion object {
        private const val DATABASE_NAME = "chatDB"
        @Volatile
        internal var INSTANCE: ChatDatabase? = null

        private fun buildDatabase(context: Context): ChatDatabase {
            val db = Room.databaseBuilder(
                context.applicationContext,
                ChatDatabase::class.java, DATABASE_NAME
            )

            return db
                .fallbackToDestructiveMigration()
                .addCallback(PrePopulateRoomCallback())
                .build()
        }

        /**
         * Double-checked locking: the volatile read skips the lock once built, and the second
         * check inside synchronized keeps two threads from building separate databases.
         */
        fun getInstance(context: Context): ChatDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: buildDatabase(context).also {
                INSTANCE = it
            }
        }
    }
}
