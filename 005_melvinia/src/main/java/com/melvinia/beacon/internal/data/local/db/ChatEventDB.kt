/*
 * Room entity for one Event row whose author links to a UserDB row. A freshly built event defaults
 * to a message with status TO_UPLOAD, with nowUTC for both its created and updated times.
 */
package com.melvinia.beacon.internal.data.local.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

import com.melvinia.beacon.internal.data.extensions.nowUTC
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

import org.threeten.bp.OffsetDateTime

/**
 * NO_ACTION means that deleting a user who is still referenced by events is checked rather than
 * cascaded. A null author_id skips the check.
 */
@Entity(
    tableName = "Event",
    indices = [
        Index("created_at"),
        Index("author_id")
    ],
    foreignKeys = [
        ForeignKey(
            entity = UserDB::class,
            parentColumns = ["id"],
            childColumns = ["author_id"],
            onDelete = ForeignKey.NO_ACTION
        )
    ]
)
/**
 * Only body and authorId are var, so they can be filled in after construction; changing any other
 * field needs copy.
 */
data class ChatEventDB(
    @PrimaryKey
    val id: String,
    var body: String? = null,
    @ColumnInfo(name = "created_at")
    val createdAt: OffsetDateTime = nowUTC(),
    @ColumnInfo(name = "updated_at")
    val updatedAt: OffsetDateTime = nowUTC(),
    val status: ChatEventStatus = ChatEventStatus.TO_UPLOAD,
    val type: ChatEventType = ChatEventType.message,
    @ColumnInfo(name = "author_id")
    var authorId: Long? = null,
    val isUpdatingATypingEvent: Boolean = false
)
