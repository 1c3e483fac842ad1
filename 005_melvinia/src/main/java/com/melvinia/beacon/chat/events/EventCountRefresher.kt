package com.melvinia.beacon.chat.events

import com.melvinia.beacon.cache.chat.ChatEventRepository
import com.melvinia.beacon.chat.init.ChatEventProcessor
import com.melvinia.beacon.internal.data.remote.chat.ApiException
import com.melvinia.beacon.internal.data.remote.chat.ChatRemoteSource
import timber.log.Timber

internal class EventCountRefresher(
    private val chatApiClient: ChatRemoteSource,
    private val eventsRepository: ChatEventRepository,
    private val refreshEventsUseCase: ChatEventProcessor
) {

    /**
     * ApiException from either remote or local call is not caught here and reaches the caller.
     */
    @Throws(ApiException::class)
    suspend fun refreshEventsIfNeeded() {
        // The getTimestamp value is compared as the server's event count; zero or less never
        // triggers a refresh, even with nothing stored locally.
        val apiMessageCount = chatApiClient.getTimestamp()
        val localMessageCount = eventsRepository.countPendingMessages()

        // Only refresh when the server reports more events than are stored locally
        if (apiMessageCount > 0 && apiMessageCount > localMessageCount) {
            Timber.d("Event refreshing as CountAPI: $apiMessageCount is more than CountDB: $localMessageCount")
            refreshEventsUseCase.processIncomingEvents()
        } else {
            Timber.d("Event refresh not needed. CountAPI: $apiMessageCount CountDB: $localMessageCount")
        }
    }
}
