/*
 * Lets Room keep ChatEventStatus in a text column by its constant name and read it back.
 */
package com.melvinia.beacon.internal.data.local.db

import androidx.room.TypeConverter
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus

/**
 * Stores the enum by name.
 */
internal class ChatEventStatusConverter {

    /**
     * valueOf throws IllegalArgumentException when the stored text matches no constant name
     * exactly.
     */
    @TypeConverter
    fun toChatEventStatus(value: String): ChatEventStatus = ChatEventStatus.valueOf(value)

    @TypeConverter
    fun fromChatEventStatus(status: ChatEventStatus): String = status.name
}
