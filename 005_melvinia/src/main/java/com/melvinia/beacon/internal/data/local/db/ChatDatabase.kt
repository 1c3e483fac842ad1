/*
 * Room database holding chat users, events, attachments, envelopes and unfurled media, with
 * converters for dates, enums, URIs and attachment status. getInstance builds one shared instance
 * lazily, using a volatile field and a lock. reset clears every table and then re-inserts the
 * default system author and placeholder customer through prePopulate.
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

    /**
     * The order matters here, because clearing the tables after prePopulate would delete the
     * default users again.
     */
    suspend fun reset() {
        clearAllTables()
        prePopulate()
    }

    internal suspend fun prePopulate() {
        userDao().insert(
            users = listOf(
                DefaultUsers.SYSTEM_AUTHOR,
                DefaultUsers.PLACEHOLDER_CUSTOMER_DB
            )
        )
    }

    companion object {
        @Volatile
        internal var INSTANCE: ChatDatabase? = null

        private const val DATABASE_NAME = "chatDB"

        /**
         * The tables are dropped and recreated when the version (6) changes without a migration,
         * so stored chat data is lost.
         */
        private fun buildDatabase(context: Context) =
            Room.databaseBuilder(context.applicationContext, ChatDatabase::class.java, DATABASE_NAME)
                .fallbackToDestructiveMigration() // comment if need to avoid data loss
                .addCallback(PrePopulateRoomCallback())
                .build()

        fun getInstance(context: Context): ChatDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(
                    context
                ).also { INSTANCE = it }
            }
    }
}
