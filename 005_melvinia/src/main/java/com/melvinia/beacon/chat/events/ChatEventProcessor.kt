/*
 * Forwards an event id to the repository so that event is received locally.
 */
package com.melvinia.beacon.chat.events

import com.melvinia.beacon.cache.chat.ChatEventRepository

internal class ChatEventProcessor(
    private val eventRepository: ChatEventRepository
) {
    suspend fun processEvent(eventId: String) {
        eventRepository.receiveEventById(eventId)
    }
}
