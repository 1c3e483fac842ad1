/*
 * Fetches remote chat events, keeps the message events not written by the stored customer, and
 * sends each one back with status RECEIVED. An ApiException reaches the caller. Any other
 * throwable goes to the error handler, so the remaining sends stop without an exception reaching
 * the caller.
 */
package com.melvinia.beacon.chat.init

import com.melvinia.beacon.cache.chat.ChatEventRepository
import com.melvinia.beacon.cache.chat.ChatRepository
import com.melvinia.beacon.internal.data.remote.chat.ApiException
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

internal class ChatEventProcessor(
    private val chatRepository: ChatRepository,
    private val eventRepository: ChatEventRepository,
    private val chatErrorHandler: ChatErrorHandler
) {

    /**
     * A message whose author or author id is null counts as from another user unless the customer
     * id is also null, because null equals only null.
     */
    private fun isFromOtherUser(
        chatEventApi: ChatEventApi,
        customerId: Long?
    ) = chatEventApi.type == ChatEventType.message && chatEventApi.author?.id != customerId

    @Throws(ApiException::class)
    suspend fun processIncomingEvents() {
        try {
            val events = eventRepository.fetchRemoteEvents()

            val customer = chatRepository.getCustomer()
            val eventsFromAgent = events.filter { isFromOtherUser(it, customer?.id) }

            eventsFromAgent.forEach {
                eventRepository.sendEvent(it, ChatEventStatus.RECEIVED)
            }
        } catch (e: ApiException) {
            // API errors go to the caller; anything else is passed to the error handler
            throw e;
        } catch (th: Throwable) {
            chatErrorHandler.handleError(th)
        }
    }
}
