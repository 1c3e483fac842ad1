/*
 * Room entity for one Chat row, linking a customer and an optional agent to UserDB rows by foreign
 * key. Created and updated times default to nowUTC when the object is built, and isEnded reads
 * endedAt to tell whether the chat is closed.
 */
package com.melvinia.beacon.internal.data.local.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

import com.melvinia.beacon.internal.data.extensions.nowUTC

import org.threeten.bp.OffsetDateTime

/**
 * Both foreign keys point at UserDB.id, and each child column has its own index. agent_id may be
 * null, and SQLite skips the key check for a null child value.
 */
@Entity(
    tableName = "Chat",
    indices = [
        Index("customer_id"),
        Index("agent_id")
    ],
    foreignKeys = [
        ForeignKey(
            entity = UserDB::class,
            parentColumns = ["id"],
            childColumns = ["agent_id"]
        ),
        ForeignKey(
            entity = UserDB::class,
            parentColumns = ["id"],
            childColumns = ["customer_id"]
        )
    ]
)
data class ChatEnvelopeDB(
    @PrimaryKey
    val id: String,
    @ColumnInfo(name = "customer_id")
    val customerId: Long,
    @ColumnInfo(name = "agent_id")
    val agentId: Long?,
    val attachmentCount: Int = 0,
    val messagesCount: Int = 0,
    val unreadMessages: Int = 0,
    @ColumnInfo(name = "created_at")
    val createdAt: OffsetDateTime = nowUTC(),
    @ColumnInfo(name = "updated_at")
    var updatedAt: OffsetDateTime? = nowUTC(),
    @ColumnInfo(name = "ended_at")
    var endedAt: OffsetDateTime?,
    val pusherPresence: String,
    val pusherPrivate: String
) {
    /**
     * Null and OffsetDateTime.MIN both count as open. Only a real timestamp returns true: null
     * gives false, MIN gives false, and any other time gives true.
     */
    fun isEnded(): Boolean = endedAt != null && endedAt != OffsetDateTime.MIN
}
