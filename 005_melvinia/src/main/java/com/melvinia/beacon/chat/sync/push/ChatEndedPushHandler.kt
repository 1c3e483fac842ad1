/*
 * Handles a chat-ended push for the chat whose id equals the stored draftMessage. Pushes for other
 * ids return with no effect. A matching push shows a notification only when the chat screen is not
 * resumed, and it always ends the chat state.
 */
package com.melvinia.beacon.chat.sync.push

import android.annotation.SuppressLint
import com.melvinia.beacon.cache.chat.ChatLocalStore
import com.melvinia.beacon.chat.domain.ChatStateManager
import com.melvinia.beacon.internal.presentation.push.ChatNotification
import com.melvinia.beacon.notification.ChatNotifier
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivityForegroundStatusMonitor
import timber.log.Timber

internal class ChatEndedPushHandler(
    private val chatNotificationDisplayer: ChatNotifier,
    private val chatActivityForegroundStatusMonitor: ChatActivityForegroundStatusMonitor,
    private val chatState: ChatStateManager,
    private val chatDatastore: ChatLocalStore
) {
    /**
     * @param notification A notification to indicate that client should end the chat
     */
    @SuppressLint("BinaryOperationInTimber")
    fun handleChatEnded(notification: ChatNotification.ChatEndedNotification) {
        val chatId = notification.chatId
        // Returning here also skips endChat, so a push for another chat leaves the current chat
        // state untouched.
        if (chatId != chatDatastore.draftMessage) {
            Timber.d("Ignoring ChatEnded push message for chat $chatId: Not for active chat")
            return
        }
        if (chatActivityForegroundStatusMonitor.isResumed()) {
            Timber.d("Ignoring ChatEnded push message for chat $chatId: Chat is in foreground")
        } else {
            chatNotificationDisplayer.showChatEnded(notification)
        }

        // Runs after either branch, so the chat ends with AGENT_END_CHAT even while the chat
        // screen is in the foreground.
        chatState.endChat(ChatStateManager.ChatEndReason.AGENT_END_CHAT)

    }
}
