/*
 * Picks the source for chat setup and defines the three results callers handle. When fromCache is
 * true, the cache-side state provider resolves the state; when it is false, InitChatFromRemote
 * checks the server.
 */
package com.melvinia.beacon.chat.init

import com.melvinia.beacon.chat.domain.ChatStateManager
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.ui.chat.model.AuthorUi

internal class InitChatUseCase(
    private val initChatFromCache: ChatStateProvider,
    private val initChatFromRemote: InitChatFromRemote
) {

    suspend fun initChat(fromCache: Boolean): InitResult {
        return if (fromCache) {
            initChatFromCache.resolveChatState()
        } else {
            initChatFromRemote.initChat()
        }
    }

    /**
     * Initial carries agents to choose from, Started carries the assigned agent and the attachment
     * setting, and Finished carries the end reason.
     */
    sealed class InitResult {
        data class Initial(val agents: List<BeaconAgent>) : InitResult()

        data class Started(
            val attachmentsEnabled: Boolean,
            val assignedAgent: AuthorUi
        ) : InitResult()

        data class Finished(val reason: ChatStateManager.ChatEndReason) : InitResult()
    }
}
