package com.melvinia.beacon.chat.events

import com.melvinia.beacon.cache.chat.ChatEventMapper
import com.melvinia.beacon.cache.chat.ChatEventRepository
import com.melvinia.beacon.cache.chat.ChatRepository
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

private const val AGENT_IS_TYPING_EVENT_ID = "AGENT_IS_TYPING_EVENT_ID"

/**
 * Shows the assigned agent typing: a local "is typing" row by the agent while they type, removed
 * when they stop. AgentTypingHandler puts the agent's next message in place of this row.
 */
internal class AgentTypingUseCase(
    private val eventRepository: ChatEventRepository,
    private val chatRepository: ChatRepository,
    private val mapper: ChatEventMapper
) {

    /**
     * With no stored agent there is no one to show typing, so nothing is added.
     */
    suspend fun execute(isTyping: Boolean) {
        if (!isTyping) {
            eventRepository.deleteEvent(AGENT_IS_TYPING_EVENT_ID)
            return
        }
        if (eventRepository.hasEventWithId(AGENT_IS_TYPING_EVENT_ID)) return

        val agent = chatRepository.getAgent()?.let { mapper.toUserApi(it, false) } ?: return
        val typingEvent = ChatEventApi(
            AGENT_IS_TYPING_EVENT_ID,
            ChatEventType.isTypingMessage,
            "",
            author = agent
        )
        eventRepository.storeEvent(typingEvent, ChatEventStatus.LOCAL_ONLY)
    }
}
