package com.melvinia.beacon.cache.chat

import com.melvinia.beacon.chat.domain.ChatStateManager.ChatEndReason
import com.melvinia.beacon.chat.domain.ChatStateManager.ChatStatus

/**
 * Locally kept chat state (ChatLocalStore.java is the same interface in its compiled Java form):
 * draftMessage holds the current chat id, draftName the chat token, syncStatus the chat's status,
 * and setSyncListener stores the reason the chat finished.
 */
internal interface ChatLocalStore {
    var draftMessage: String

    var draftName: String

    var syncStatus: ChatStatus

    fun setSyncListener(value: ChatEndReason)

    fun isSynced(aChatId: String): Boolean

    fun clear()
}
