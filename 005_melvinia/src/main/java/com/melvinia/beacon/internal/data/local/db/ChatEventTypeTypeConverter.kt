/*
 * Lets Room store ChatEventType as its constant name and rebuild it.
 */
package com.melvinia.beacon.internal.data.local.db

import androidx.room.TypeConverter
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

/**
 * Stores the enum by name.
 */
internal class ChatEventTypeTypeConverter {

    /**
     * A stored name with no matching constant makes valueOf throw IllegalArgumentException.
     */
    @TypeConverter
    fun toChatEventType(value: String): ChatEventType = ChatEventType.valueOf(value)

    @TypeConverter
    fun fromChatEventType(type: ChatEventType): String = type.name
}
