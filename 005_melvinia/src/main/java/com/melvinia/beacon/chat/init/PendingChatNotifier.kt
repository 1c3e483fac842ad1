/*
 * Dismisses the chat notification for the id held in the stored draft message, if that value is
 * set.
 */
package com.melvinia.beacon.chat.init

import com.melvinia.beacon.cache.chat.ChatLocalStore
import com.melvinia.beacon.notification.ChatNotifier

internal class PendingChatNotifier(
    private val chatDatastore: ChatLocalStore,
    private val chatNotificationDisplayer: ChatNotifier
) {
    fun showPendingNotification() {
        // Null, empty or whitespace-only values become null, so nothing is dismissed.
        val pendingChatId = chatDatastore.draftMessage?.takeIf { it.isNotBlank() }
        if (pendingChatId != null) {
            chatNotificationDisplayer.dismissChat(pendingChatId)
        }
    }
}
