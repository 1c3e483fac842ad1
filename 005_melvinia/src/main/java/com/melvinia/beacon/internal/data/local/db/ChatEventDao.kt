/*
 * Room data-access interface for the Event table: it reads events joined with their author from
 * User, counts and filters them by status, and rewrites ids, statuses and authors in place. Insert
 * and update use ABORT conflict handling, and upsert relies on that to fall back to an update.
 * EventFull is the row shape that the join queries map into.
 */
package com.melvinia.beacon.internal.data.local.db

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Embedded
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Relation
import androidx.room.Transaction
import androidx.room.Update
import com.melvinia.beacon.internal.data.extensions.nowUTC
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import org.threeten.bp.OffsetDateTime
import timber.log.Timber

@Dao
internal interface ChatEventDao {

    /**
     * The LEFT OUTER JOIN keeps events whose author has no User row. The user_ column aliases
     * match the user_ prefix on EventFull.author, and rows are ordered by SQLite's datetime() of
     * created_at.
     */
    @Query("select Event.*, User.id as user_id, User.displayName as user_displayName, User.initials as user_initials, User.type as user_type, User.photo as user_photo from Event LEFT OUTER JOIN User ON Event.author_id = User.id ORDER BY datetime(Event.created_at)")
    fun observeChatEventsWithAuthor(): LiveData<List<EventFull>>

    @Query("select Event.*, User.id as user_id, User.displayName as user_displayName, User.initials as user_initials, User.type as user_type, User.photo as user_photo from Event LEFT OUTER JOIN User ON Event.author_id = User.id where Event.id = :eventId")
    suspend fun getEventWithAuthor(eventId: String): EventFull?

    @Query("select * from Event")
    suspend fun loadAllChatEvents(): List<ChatEventDB>

    @Query("select COUNT(id) from Event where id = :id")
    suspend fun countWithId(id: String): Int

    /**
     * Counts messages in RECEIVED or SENT status whose author is not SYSTEM_USER_ID (1). For a
     * null author_id, author_id != 1 evaluates to NULL, so those rows are not counted either.
     */
    @Query("select COUNT(id) from Event where type = :type and (status=:received or status=:sent) and author_id != :systemAuthorId")
    suspend fun countSendOrReceivedMessagesNotFromHelpbot(
        type: ChatEventType = ChatEventType.message,
        received: ChatEventStatus = ChatEventStatus.RECEIVED,
        sent: ChatEventStatus = ChatEventStatus.SENT,
        systemAuthorId: Long = DefaultUsers.SYSTEM_USER_ID
    ): Int

    @Query("select  Event.* from Event where status = :status")
    suspend fun loadChatEventsByStatus(status: ChatEventStatus): List<ChatEventDB>

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(event: ChatEventDB)

    @Update(onConflict = OnConflictStrategy.ABORT)
    suspend fun update(entity: ChatEventDB)

    // Inserts the event, falling back to an update when the row already exists
    @Transaction
    suspend fun upsert(entity: ChatEventDB) {
        try {
            // With ABORT, a conflicting insert throws SQLiteConstraintException, and any such
            // exception leads to update. @Transaction runs both steps in one transaction.
            insert(entity)
        } catch (e: SQLiteConstraintException) {
            (Timber.d("Updating $entity"))
            update(entity)
        }
    }

    /**
     * The default nowUTC() is evaluated on each call that omits updatedAt.
     */
    @Query("UPDATE Event SET updated_at=:updatedAt WHERE id=:eventId")
    suspend fun updateLastModified(eventId: String, updatedAt: OffsetDateTime = nowUTC())

    @Query("UPDATE Event SET status=:status WHERE id=:eventId")
    suspend fun updateStatus(eventId: String, status: ChatEventStatus): Int

    /**
     * Moves the row from oldId to serverEventId and sets its status. It returns the number of rows
     * changed, which is 0 when oldId is absent.
     */
    @Query("UPDATE Event SET id=:serverEventId, status=:status WHERE id=:oldId")
    suspend fun updateStatusAndId(serverEventId:String, status: ChatEventStatus, oldId: String): Int

    @Query("UPDATE Event SET author_id=:authorId WHERE id=:eventId")
    suspend fun updateAuthor(eventId: String, authorId: Long): Int

    /**
     * Reassigns the author of every event in the given status, WAITING_CHAT_CREATION by default,
     * and returns the affected row count.
     */
    @Query("UPDATE Event SET author_id=:authorId WHERE status=:status")
    suspend fun updateAuthorForEventsPending(
        authorId: Long,
        status: ChatEventStatus = ChatEventStatus.WAITING_CHAT_CREATION
    ): Int

    /**
     * Rewrites the id, body, timestamp, type and status of the row at oldId in one statement. It
     * also sets isUpdatingATypingEvent, which is true unless passed otherwise.
     */
    @Query("UPDATE Event SET id=:newId,body=:body, created_at=:createdAt,type=:type,status=:status,isUpdatingATypingEvent=:isUpdatingATypingEvent WHERE id=:oldId")
    suspend fun updateIsTypingEvent(
        newId: String,
        body: String?,
        createdAt: OffsetDateTime,
        type: ChatEventType,
        status: ChatEventStatus,
        oldId: String,
        isUpdatingATypingEvent: Boolean = true
    )

    @Query("DELETE FROM Event WHERE id=:id")
    suspend fun deleteEvent(id: String)

    @Query("DELETE FROM Event")
    suspend fun deleteAllRows()

    /**
     * Event columns map to event and user_-prefixed columns map to author. Room fills the lateinit
     * lists with the AttachmentDB and UnfurledMediaDB rows whose event_id equals the event id.
     */
    data class EventFull(
        @Embedded
        val event: ChatEventDB,

        @Embedded(prefix = "user_")
        val author: UserDB
    ) {
        @Relation(parentColumn = "id", entityColumn = "event_id")
        lateinit var attachments: List<AttachmentDB>

        @Relation(parentColumn = "id", entityColumn = "event_id")
        lateinit var unfurledMedia: List<UnfurledMediaDB>
    }
}
