/*
 * Maps ChatAttachmentStatus to its constant name for Room and back; a stored name matching no
 * constant makes valueOf throw IllegalArgumentException on read.
 */
package com.melvinia.beacon.internal.data.local.db

import androidx.room.TypeConverter
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus

/**
 * Stores the enum by name.
 */
internal class ChatAttachmentStatusConverter {

    @TypeConverter
    fun toChatAttachmentStatus(value: String): ChatAttachmentStatus = ChatAttachmentStatus.valueOf(value)

    @TypeConverter
    fun fromChatAttachmentStatus(status: ChatAttachmentStatus): String = status.name
}
