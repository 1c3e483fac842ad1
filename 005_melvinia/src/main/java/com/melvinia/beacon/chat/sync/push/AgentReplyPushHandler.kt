/*
 * Handles an agent-reply push, acting only when its chatId equals the stored draftMessage. For a
 * match, the event is received into the repository unless it is already stored. A reply
 * notification is then shown unless the chat screen is resumed. Storage errors are logged and do
 * not block the notification.
 */
package com.melvinia.beacon.chat.sync.push

import android.annotation.SuppressLint
import com.melvinia.beacon.cache.chat.ChatEventRepository
import com.melvinia.beacon.cache.chat.ChatLocalStore
import com.melvinia.beacon.internal.presentation.push.ChatNotification
import com.melvinia.beacon.notification.ChatNotifier
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivityForegroundStatusMonitor
import timber.log.Timber

internal class AgentReplyPushHandler(
    private val chatNotificationDisplayer: ChatNotifier,
    private val eventRepository: ChatEventRepository,
    private val chatActivityForegroundStatusMonitor: ChatActivityForegroundStatusMonitor,
    private val chatDatastore: ChatLocalStore
) {
    suspend fun handleAgentReply(notification: ChatNotification.ChatReplyNotification) {
        if (isActiveChat(notification.chatId).not()) {
            Timber.d("Ignoring AgentReply push message has it's not for the active chat")
        } else {
            // Saving runs before the notification and never throws, since saveEvent catches every
            // Throwable.
            saveEvent(notification.eventId)
            showReplyNotification(notification)
        }
    }

    private fun isActiveChat(chatId: String) = chatId == chatDatastore.draftMessage

    private suspend fun saveEvent(eventId: String) {
        try {
            // Skipping a known eventId keeps a repeated push from receiving the same event twice.
            if (eventRepository.hasEventWithId(eventId)) return
            eventRepository.receiveEventById(eventId)
        } catch (e: Throwable) {
            Timber.e(e, "Could not add new event $eventId from push to DB")
        }
    }

    @SuppressLint("BinaryOperationInTimber")
    private fun showReplyNotification(notification: ChatNotification.ChatReplyNotification) {
        // A resumed chat screen gets no system notification, but the event was still saved above.
        if (chatActivityForegroundStatusMonitor.isResumed()) {
            Timber.d("Ignoring push message with eventId: ${notification.eventId} as chat is in foreground")
        } else {
            chatNotificationDisplayer.showChatReply(notification)
        }
    }
}
