/*
 * Posts and updates reply notifications for conversations, one per conversation, using the
 * conversation id parsed as an integer as the notification id. showReply shows a new notification
 * when none with that id is active; otherwise it updates the active one and falls back to a fresh
 * notification if the update fails. Each notification gets a title (the default when it is missing
 * or empty), the agent as sender, a tap intent for ConversationActivity and a reply broadcast for
 * ConversationNotificationReplyReceiver. That broadcast carries both the conversation id and the
 * notification id. Every path that parses the conversation id throws when the id is not a decimal
 * Int.
 */
package com.melvinia.beacon.notification

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.melvinia.beacon.internal.presentation.push.NotificationDispatcher
import com.melvinia.beacon.notifications.NotificationPresenter
import com.melvinia.beacon.internal.domain.model.BeaconConversationReplyNotification
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.push.receiver.ConversationNotificationReplyReceiver
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity

internal class ConversationNotifier(
    private val context: Context,
    private val notificationHelper: NotificationPresenter,
    private val stringResolver: BeaconStrings,
    private val androidNotifications: NotificationDispatcher
) {
    /**
     * Builds everything from the notification itself; only the id comes from the caller, and every
     * caller passes the parsed conversation id.
     */
    private fun showNotification(
        notificationId: Int,
        notification: BeaconConversationReplyNotification
    ) {
        val conversationId = notification.conversationId
        val builder = createBuilder(conversationId = conversationId)
        val title = resolveTitle(notification)
        val body = notification.body
        val intent = createReplyIntent(
            notificationId = notificationId,
            conversationId = conversationId
        )

        notificationHelper.showNotification(
            notificationId = notificationId,
            notificationBuilder = builder,
            title = title,
            text = body,
            person = createAgentPerson(notification.agentName, notification.agentPhotoUrl),
            replyIntent = intent
        )
    }

    private fun updateNotification(
        activeNotification: Notification,
        notificationId: Int,
        notification: BeaconConversationReplyNotification
    ) {
        val conversationId = notification.conversationId
        val builder = createBuilder(conversationId = conversationId)
        val title = resolveTitle(notification)
        val body = notification.body
        val intent = createReplyIntent(notificationId, conversationId)

        // Unlike the chat flow, the title is passed along as well, so an update can change it. A
        // false result means the active notification could not be updated.
        val updated = notificationHelper.updateActiveNotification(
            id = notificationId,
            activeNotification = activeNotification,
            builder = builder,
            title = title,
            body = body,
            person = createAgentPerson(notification.agentName, notification.agentPhotoUrl),
            intent = intent
        )

        // Falls back to a new notification with the same id and content.
        if (!updated) {
            showNotification(
                notificationId = notificationId,
                notification = notification
            )
        }
    }

    // A missing or empty title falls back to the default title
    private fun resolveTitle(notification: BeaconConversationReplyNotification) = (notification.title ?: "")
        .takeIf { it.isNotEmpty() }
        ?: stringResolver.conversationNotificationDefaultTitle

    private fun createAgentPerson(agentName: String?, agentPhotoUri: String?): Person {
        // A missing or empty agent name falls back to the default name
        val name = (agentName ?: "")
            .takeIf { it.isNotEmpty() }
            ?: stringResolver.conversationNotificationDefaultAgentName
        return notificationHelper.createAgentPerson(context, name, agentPhotoUri)
    }

    /**
     * Carries both ids so the reply can be tied to its conversation and to this notification.
     */
    private fun createReplyIntent(notificationId: Int, conversationId: String): Intent {
        return Intent(context, ConversationNotificationReplyReceiver::class.java).apply {
            action = ACTION_REPLY
            putExtra(EXTRA_CONVERSATION_ID, conversationId)
            putExtra(EXTRA_NOTIFICATION_ID, notificationId)
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for non-numeric or out-of-range text: "1234"
     * gives 1234, while "abc" or "2147483648" throw. There is no hashing, so distinct numeric ids
     * never share a notification.
     */
    private fun parseConversationId(conversationId: String): Int =
        Integer.parseInt(conversationId)

    /**
     * Tapping opens ConversationActivity for this conversation on the conversation channel; the
     * parsed id is also passed to the helper.
     */
    private fun createBuilder(conversationId: String): NotificationCompat.Builder =
        notificationHelper.createNotificationBuilder(
            ConversationActivity.createIntent(
                context,
                conversationId
            ),
            stringResolver.notificationChannelId,
            parseConversationId(conversationId)
        )

    fun showReply(notification: BeaconConversationReplyNotification) {
        // The conversation id doubles as the notification id, so the lookup finds any earlier
        // notification for the same conversation.
        val notificationId = parseConversationId(notification.conversationId)
        val activeNotification = androidNotifications.getActiveNotification(notificationId)

        if (activeNotification == null) {
            showNotification(
                notificationId = notificationId,
                notification = notification
            )
        } else {
            updateNotification(
                activeNotification = activeNotification,
                notificationId = notificationId,
                notification = notification
            )
        }
    }

    fun updateWithMessage(notificationId: Int, conversationId: String, message: String) {
        val notification = androidNotifications.getActiveNotification(notificationId)
        // With no active notification, the message is dropped instead of being shown as a new
        // notification.
        if (notification == null) {
            return
        }
        // The helper's result is ignored here, and no title is passed, unlike updateNotification.
        notificationHelper.updateActiveNotification(
            id = notificationId,
            activeNotification = notification,
            builder = createBuilder(conversationId = conversationId),
            body = message,
            person = notificationHelper.createPerson(),
            intent = createReplyIntent(notificationId, conversationId)
        )
    }

    fun dismissConversation(conversationId: String) {
        // Parses the id the same way as showReply, so it targets the notification of that
        // conversation.
        notificationHelper.dismissNotification(parseConversationId(conversationId))
    }

    companion object {
        /**
         * Action and extra keys that createReplyIntent puts on the reply intent.
         */
        const val ACTION_REPLY = "com.melvinia.beacon.ui.ACTION_REPLY"
        const val EXTRA_CONVERSATION_ID = "com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID"
        const val EXTRA_NOTIFICATION_ID = "android.intent.extra.NOTIFICATION_ID"
    }
}
