package com.melvinia.beacon.chat.init

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.chat.ChatRemoteSource

internal class ChatHistoryChecker(
    private val datastore: BeaconDatastore,
    private val chatApiClient: ChatRemoteSource
) {
    /**
     * True only when chat is enabled and the server returns at least one agent; no messages are
     * actually read.
     */
    suspend fun hasChatMessages(): Boolean {
        // Early return if chat is not enabled - don't check server
        if (!datastore.configWithOverrides.messaging.chatEnabled) {
            return false
        }

        // Any failure of the API call counts as "no"
        return runCatching { chatApiClient.getAgents().isNotEmpty() }
            .getOrDefault(false)
    }
}
