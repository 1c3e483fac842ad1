/*
 * Shows an inactivity notification only when the push's chatId equals the stored draftMessage and
 * the chat screen is not resumed. In every other case the push is only logged.
 */
package com.melvinia.beacon.chat.sync.push

import android.annotation.SuppressLint
import com.melvinia.beacon.cache.chat.ChatLocalStore
import com.melvinia.beacon.internal.presentation.push.ChatNotification
import com.melvinia.beacon.notification.ChatNotifier
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivityForegroundStatusMonitor
import timber.log.Timber

internal class ChatInactivityPushHandler(
    private val chatNotificationDisplayer: ChatNotifier,
    private val chatActivityForegroundStatusMonitor: ChatActivityForegroundStatusMonitor,
    private val chatDatastore: ChatLocalStore
) {
    /**
     * True only when chatId equals draftMessage and the chat screen is not in the foreground.
     */
    private fun shouldNotifyInactivity(chatId: String): Boolean {
        // For example, a matching chatId with the screen resumed gives false. A mismatched chatId
        // gives false whatever the screen state.
        return chatId == chatDatastore.draftMessage &&
                chatActivityForegroundStatusMonitor.isResumed().not()
    }

    @SuppressLint("BinaryOperationInTimber")
    fun handleInactivity(notification: ChatNotification.ChatInactivityNotification) {
        if (shouldNotifyInactivity(notification.chatId)) {
            chatNotificationDisplayer.showInactivityNotification(notification)
        } else {
            // A single message covers both failing conditions, because the check does not tell
            // them apart.
            Timber.d("Ignoring ChatInactivity push message for chat ${notification.chatId} is in foreground or for different chat")
        }
    }

}
