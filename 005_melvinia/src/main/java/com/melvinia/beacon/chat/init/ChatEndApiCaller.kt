/*
 * Ends the chat in ChatStateManager with a reason chosen from isChatting, then calls
 * fetchCurrentChat on the remote source and swallows any failure of that call.
 */
package com.melvinia.beacon.chat.init

import com.melvinia.beacon.chat.domain.ChatStateManager
import com.melvinia.beacon.internal.data.remote.chat.ChatRemoteSource
import timber.log.Timber

internal class ChatEndApiCaller(
    private val chatState: ChatStateManager,
    private val chatApiClient: ChatRemoteSource
) {
    /**
     * USER_END_CHAT while isChatting holds, otherwise the unassigned variant.
     */
    private fun getEndChatType(): ChatStateManager.ChatEndReason {
        return if (chatState.isChatting) ChatStateManager.ChatEndReason.USER_END_CHAT
        else ChatStateManager.ChatEndReason.USER_END_CHAT_UNASSIGNED
    }

    suspend fun endChatViaApi() {
        // Local state ends before the remote call, so a failing request cannot undo the local end.
        chatState.endChat(getEndChatType())

        try {
            chatApiClient.fetchCurrentChat()
        } catch (e: Throwable) {
            Timber.i("Ignoring error ending chat via API: ${e.message}")
        }
    }
}
