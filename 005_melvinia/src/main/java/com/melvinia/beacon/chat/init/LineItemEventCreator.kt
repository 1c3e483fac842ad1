/*
 * Builds a line-item chat event that takes its id from the generator's key and has the system
 * author, then stores it with status RECEIVED.
 */
package com.melvinia.beacon.chat.init

import com.melvinia.beacon.cache.chat.ChatEventRepository
import com.melvinia.beacon.cache.chat.Keyed
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

internal class LineItemEventCreator(
    private val chatIdGenerator: Keyed,
    private val chatEventRepository: ChatEventRepository
) {

    suspend fun sendLineItem(text: String) {
        val message = ChatEventApi(
            id = chatIdGenerator.key,
            type = ChatEventType.lineItem,
            body = text,
            author = DefaultUsers.SYSTEM_AUTHOR_API
        )
        // Uses storeEvent rather than the sendEvent call the event processor makes.
        chatEventRepository.storeEvent(message, ChatEventStatus.RECEIVED)
    }
}
