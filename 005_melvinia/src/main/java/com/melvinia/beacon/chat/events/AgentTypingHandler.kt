/*
 * Brings one agent chat event into local storage when it is not yet stored: it checks the
 * repository, fetches the event remotely, and saves agent events as received, in place of the
 * typing placeholder if one is stored.
 */
package com.melvinia.beacon.chat.events

import com.melvinia.beacon.cache.chat.ChatEventRepository
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatRemoteSource

internal class AgentTypingHandler(
    private val eventRepository: ChatEventRepository,
    private val chatApiClient: ChatRemoteSource
) {
    suspend fun handleAgentEvent(eventId: String) {
        if (isEventMissing(eventId)) {
            val event = chatApiClient.fetchEvent(eventId)
            // Events that are not from an agent are fetched and then dropped.
            if (event.isAgentEvent) {
                // An agent message takes the place of the "agent is typing" placeholder when one is stored
                if (isTypingEventStored()) {
                    // The same literal id is checked in isTypingEventStored, so the two strings
                    // must stay equal.
                    eventRepository.saveLocalEvent(
                        event = event,
                        status = ChatEventStatus.RECEIVED,
                        clientId = "AGENT_IS_TYPING_EVENT_ID"
                    )
                } else {
                    eventRepository.storeEvent(event, status = ChatEventStatus.RECEIVED)
                }
            }
        }
    }

    private suspend fun isTypingEventStored(): Boolean =
        eventRepository.hasEventWithId("AGENT_IS_TYPING_EVENT_ID")

    private suspend fun isEventMissing(eventId: String): Boolean =
        eventRepository.hasEventWithId(eventId).not()
}
