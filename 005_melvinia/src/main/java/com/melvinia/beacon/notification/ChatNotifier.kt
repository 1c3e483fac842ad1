/*
 * Posts, updates and removes chat notifications on the chat channel, one per chat, keyed by a
 * notification id derived from the chat id. For a reply it first looks for an active notification
 * with that id: if there is none, a new one is shown; otherwise the active one is updated, and a
 * failed update falls back to showing it fresh. Reply notifications carry the agent as sender and
 * a broadcast intent for ChatNotificationReplyReceiver, while inactivity notifications carry
 * neither. A chat-ended event only rewrites a notification that is still active, and dismissChat
 * removes it through the same derived id.
 */
package com.melvinia.beacon.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.annotation.WorkerThread
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.presentation.push.ChatNotification
import com.melvinia.beacon.internal.presentation.push.NotificationDispatcher
import com.melvinia.beacon.notifications.NotificationPresenter
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.push.receiver.ChatNotificationReplyReceiver
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import kotlin.math.abs

internal class ChatNotifier(
    private val context: Context,
    private val beaconDatastore: BeaconDatastore,
    private val notificationHelper: NotificationPresenter,
    private val stringResolver: BeaconStrings,
    private val androidNotifications: NotificationDispatcher
) {

    /**
     * Every chat builder opens ChatActivity when tapped and targets the chat notification channel;
     * each call makes a fresh builder.
     */
    private fun createBuilder(): NotificationCompat.Builder =
        notificationHelper.createNotificationBuilder(
            ChatActivity.createIntent(
                context
            ), stringResolver.chatNotificationChannelId
        )

    private fun updateNotification(
        activeNotification: Notification,
        notificationId: Int,
        notification: ChatNotification.ChatReplyNotification
    ) {
        // The helper reports whether the active notification could be updated; a false result
        // sends control to showNotification below.
        val updated = notificationHelper.updateActiveNotification(
            id = notificationId,
            activeNotification = activeNotification,
            builder = createBuilder(),
            body = notification.body,
            person = createAgentPerson(notification.agentName, notification.agentPhotoUrl),
            intent = createReplyIntent(notificationId)
        )

        if (!updated) {
            showNotification(notificationId, notification)
        }
    }

    private fun showNotification(
        notificationId: Int,
        notification: ChatNotification.ChatReplyNotification
    ) {
        val agentPerson = createAgentPerson(notification.agentName, notification.agentPhotoUrl)
        val builder = createBuilder()
        // A null title falls back to the default agent-replied title, but an empty title is kept
        // as it is.
        val title = notification.title ?: stringResolver.chatNotificationAgentRepliedDefaultTitle
        notificationHelper.showNotification(
            notificationId = notificationId,
            notificationBuilder = builder,
            title = title,
            text = notification.body,
            person = agentPerson,
            replyIntent = createReplyIntent(notificationId)
        )
    }

    private fun createAgentPerson(agentName: String?, agentPhotoUri: String?): Person {
        // A missing or empty agent name falls back to the default name
        val name = (agentName ?: "")
            .takeIf { it.isNotEmpty() }
            ?: stringResolver.chatNotificationDefaultAgentName
        return notificationHelper.createAgentPerson(context, name, agentPhotoUri)
    }

    private fun notificationIdOf(chatId: String): Int {
        // Equal chat ids always map to the same id; for example, "a" hashes to 97 and gives 97.
        // Different chat ids with the same hash share one notification. For the single hash
        // Int.MIN_VALUE, abs returns Int.MIN_VALUE unchanged.
        return abs(chatId.hashCode())
    }

    /**
     * The notification id extra tells whatever handles ACTION_CHAT_REPLY which notification the
     * reply came from.
     */
    private fun createReplyIntent(notificationId: Int): Intent {
        return Intent(context, ChatNotificationReplyReceiver::class.java).apply {
            action = ACTION_CHAT_REPLY
            putExtra(EXTRA_NOTIFICATION_ID, notificationId)
        }
    }

    /**
     * Shown with the fixed inactivity title and the event body, without a sender person or reply
     * intent.
     */
    fun showInactivityNotification(inactivityNotification: ChatNotification.ChatInactivityNotification) {
        val notificationId = notificationIdOf(inactivityNotification.chatId)
        notificationHelper.showNotification(
            notificationId = notificationId,
            notificationBuilder = createBuilder(),
            title = stringResolver.chatNotificationInactivityTitle,
            text = inactivityNotification.body
        )
    }

    @WorkerThread
    fun showChatReply(chatReplyNotification: ChatNotification.ChatReplyNotification) {
        // The same chat id always gives the same id, so repeated replies for one chat land on one
        // notification.
        val notificationId = notificationIdOf(chatReplyNotification.chatId)
        val activeNotification = androidNotifications.getActiveNotification(notificationId)

        if (activeNotification == null) {
            showNotification(notificationId, chatReplyNotification)
        } else {
            updateNotification(activeNotification, notificationId, chatReplyNotification)
        }
    }

    /**
     * Does nothing when no notification with this id is active. Unlike updateNotification, a false
     * result from the helper is ignored and nothing new is shown.
     */
    fun updateWithMessage(notificationId: Int, message: String) {
        androidNotifications.getActiveNotification(notificationId)?.also { notification ->
            // update existing notification
            notificationHelper.updateActiveNotification(
                id = notificationId,
                activeNotification = notification,
                builder = createBuilder(),
                body = message,
                person = notificationHelper.createPerson(),
                intent = createReplyIntent(notificationId)
            )
        }
    }

    fun showChatEnded(chatEndedNotification: ChatNotification.ChatEndedNotification) {
        val chatId = chatEndedNotification.chatId
        val notificationId = notificationIdOf(chatId)
        // The early return means a chat-ended event never creates a notification; it only replaces
        // one that is still active.
        if (androidNotifications.getActiveNotification(notificationId) == null) {
            return
        }

        // With previous messages enabled, a tap opens the chat in its ended state; otherwise it
        // opens the home screen with the stored signature.
        val intent =
            if (beaconDatastore.enablePreviousMessages) {
                ChatActivity.createIntentWithEnded(context, chatEnded = true)
            } else {
                HomeActivity.createIntent(context, beaconDatastore.signature)
            }

        // Request code 0 with FLAG_UPDATE_CURRENT means a later ended chat reuses and updates a
        // matching PendingIntent from an earlier one. FLAG_IMMUTABLE keeps the intent's contents
        // fixed.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val messageBuilder = createBuilder().apply {
            setContentTitle(stringResolver.chatEndedTitle)
            setContentText(chatEndedNotification.body)
            setContentIntent(pendingIntent)
            // The notification is already showing at this point, so the replacement updates it
            // without sounding or vibrating again.
            setOnlyAlertOnce(true)
        }
        // Posted straight through the dispatcher under the same id as the active notification
        // checked above.
        androidNotifications.post(notificationId, messageBuilder.build())
    }

    fun dismissChat(chatId: String) {
        // Uses the same hash-based id as showChatReply, so it reaches the notification made for
        // this chat.
        notificationHelper.dismissNotification(notificationIdOf(chatId))
    }

    companion object {
        const val ACTION_CHAT_REPLY = "com.melvinia.beacon.ui.ACTION_CHAT_REPLY"
        const val EXTRA_NOTIFICATION_ID = "android.intent.extra.NOTIFICATION_ID"
    }
}
