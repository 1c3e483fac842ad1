package com.melvinia.beacon.chat.init

import com.melvinia.beacon.cache.chat.ChatRepository
import com.melvinia.beacon.internal.data.realtime.pusher.PusherRealtimeClient

/**
 * Subscribe to realtime updates for the current user.
 */
internal class RealtimeUserSubscriber(
    private val chatRepository: ChatRepository,
    private val pusherService: PusherRealtimeClient
) {
    /**
     * Returns silently while disconnected. Nothing here retries the subscription once a connection
     * comes up later.
     */
    suspend fun subscribeRealtimeUser(enabled: Boolean) {
        // Check if chat realtime connection is up
        if (!pusherService.isConnected()) return

        // Subscribe to realtime updates for the customer
        val customerApi = chatRepository.getCustomerApi()
        pusherService.subscribe(customerApi, enabled)
    }
}
