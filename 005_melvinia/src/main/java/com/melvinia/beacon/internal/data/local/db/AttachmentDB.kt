package com.melvinia.beacon.internal.data.local.db

import android.net.Uri
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus

/**
 * An attachment of a chat event. Deleting the parent ChatEventDB row also deletes its
 * attachments. localUri points at the downloaded or picked file on the device.
 */
@Entity(
    tableName = "Attachment",
    foreignKeys = [
        ForeignKey(
            entity = ChatEventDB::class,
            parentColumns = ["id"],
            childColumns = ["event_id"],
            onDelete = ForeignKey.CASCADE
        )
    ]
)
internal data class AttachmentDB(
    @PrimaryKey
    val id: String,
    @ColumnInfo(name = "event_id", index = true)
    val chatEventId: String,
    val name: String? = null,
    val url: String? = null,
    val size: Long? = null,
    val mime: String? = null,
    @ColumnInfo(name = "thumbnail_url")
    val thumbnailUrl: String? = null,
    @ColumnInfo(name = "local_uri")
    val localUri: Uri? = null,
    val status: ChatAttachmentStatus = ChatAttachmentStatus.Finished
)
