package com.melvinia.beacon.chat.init

import com.melvinia.beacon.cache.chat.ChatEventRepository
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

internal class TypingEventHandler(
    private val chatEventRepository: ChatEventRepository
) {

    /**
     * The fixed id keeps the typing event findable, so removal and the existence check can target
     * it by id.
     */
    private fun buildTypingEvent(): ChatEventApi {
        return ChatEventApi(
            CHAT_EVENT_TYPING_HELPBOT_ID,
            ChatEventType.isTypingMessage,
            "",
            author = DefaultUsers.SYSTEM_AUTHOR_API
        )
    }

    suspend fun saveLocalTypingEvent() {
        val typingEvent = buildTypingEvent()
        chatEventRepository.storeEvent(typingEvent, ChatEventStatus.LOCAL_ONLY)
    }

    // Stores the typing event only when typing starts and none is stored yet; removes it when typing stops.
    suspend fun updateTypingIndicator(isTyping: Boolean) {
        if (isTyping && !chatEventRepository.hasEventWithId(CHAT_EVENT_TYPING_HELPBOT_ID)) {
            saveLocalTypingEvent()
        } else if (!isTyping) {
            // Reached only when typing stops, so a repeated true call keeps the indicator.
            removeTypingEvent()
        }
    }

    suspend fun removeTypingEvent() {
        chatEventRepository.deleteEvent(CHAT_EVENT_TYPING_HELPBOT_ID)
    }

    companion object {
        private const val CHAT_EVENT_TYPING_HELPBOT_ID = "HELP_BOT_IS_TYPING_EVENT_ID"
    }
}
