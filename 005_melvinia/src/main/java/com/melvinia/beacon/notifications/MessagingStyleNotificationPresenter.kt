/*
 * Presents chat-like notifications that keep a short message history and offer reply and
 * mark-as-read actions. For a notification already on screen, updateActiveNotification rebuilds
 * its messaging style from the posted one, appends the new message, re-adds both actions and
 * re-posts under the same id without alerting again. New notifications go through the inherited
 * showNotification, which calls the two action hooks overridden here. Each pending intent uses the
 * notification id as its request code, so actions of different notifications do not overwrite one
 * another.
 */
package com.melvinia.beacon.notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import com.melvinia.beacon.internal.presentation.push.NotificationDispatcher
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.common.PageState
import com.melvinia.beacon.internal.presentation.push.receiver.MarkAsReadReceiver
import com.melvinia.beacon.ui.R

internal class MessagingStyleNotificationPresenter(
    context: Context,
    beaconColors: PageState,
    stringResolver: BeaconStrings,
    androidNotifications: NotificationDispatcher
) : BaseNotificationPresenter(context, beaconColors, stringResolver, androidNotifications) {

    /**
     * Returns a fresh style whose user is the default person, with the posted conversation title
     * and messages copied over. It returns null when the posted notification carries no messaging
     * style.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    private fun copyMessagingStyle(currentNotification: Notification): NotificationCompat.MessagingStyle? {
        val currentMessagingStyle =
            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(currentNotification)
        return if (currentMessagingStyle != null) {
            NotificationCompat.MessagingStyle(createPerson()).also { newStyle ->
                newStyle.setConversationTitle(currentMessagingStyle.conversationTitle)
                copyMessages(currentMessagingStyle.messages, newStyle)
            }
        } else {
            null
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private fun copyMessages(
        oldMessages: MutableList<NotificationCompat.MessagingStyle.Message>?,
        newMessageStyle: NotificationCompat.MessagingStyle
    ) {
        // Null or empty history copies nothing. The extracted list itself is modified: at five or
        // more entries only the first (oldest) is dropped. For example, five old messages become
        // four, and the new one appended by updateActiveNotification brings the total back to
        // five.
        if (oldMessages != null && oldMessages.isNotEmpty()) {
            if (oldMessages.size >= 5) {
                // Cap the history size we show on notification
                oldMessages.removeAt(0)
            }

            // Each message is rebuilt from its text, timestamp and person rather than reused from
            // the old style.
            for (message in oldMessages) {
                newMessageStyle.addMessage(
                    NotificationCompat.MessagingStyle.Message(
                        message.text,
                        message.timestamp,
                        message.person
                    )
                )
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun updateActiveNotification(
        notificationId: Int,
        notification: Notification,
        builder: NotificationCompat.Builder,
        conversationTitle: String?,
        messageBody: String,
        sender: Person,
        replyActionIntent: Intent?
    ): Boolean {
        val formattedMessageBody = messageBody.formatHtml()
        val formattedConversationTitle = conversationTitle.formatCompactHtml()
        // The run block executes only when a style was found and returns true after posting.
        // Otherwise the method falls through to false without posting anything.
        copyMessagingStyle(notification)?.run {
            // A null title keeps the one copied from the posted notification.
            formattedConversationTitle?.let {
                setConversationTitle(it)
            }
            addMessage(
                NotificationCompat.MessagingStyle.Message(
                    formattedMessageBody, System.currentTimeMillis(), sender
                )
            )

            replyActionIntent?.let {
                addReplyAction(it, builder)
            }
            addMarkAsReadAction(notificationId, builder)

            formattedConversationTitle?.let {
                builder.setContentTitle(it)
            }
            builder.setStyle(this)
            // Without this, re-posting the same id would sound and vibrate again for every
            // appended message.
            builder.setOnlyAlertOnce(true)
            androidNotifications.post(notificationId, builder.build())
            return true
        }
        return false
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun addReplyAction(
        replyActionIntent: Intent,
        notificationBuilder: NotificationCompat.Builder
    ) {
        val replyLabel = stringResolver.getNotificationReplyActionLabel()

        // The system stores the typed reply under this key in the results added to the broadcast
        // intent.
        val remoteInput = RemoteInput.Builder("com.melvinia.beacon.ui.NOTIFICATION_KEY_REPLY")
            .setLabel(replyLabel)
            .build()

        // The notification id that the intent carries is the request code, so each notification
        // keeps its own reply intent; FLAG_UPDATE_CURRENT refreshes that one's extras.
        val replyPendingIntent = PendingIntent.getBroadcast(
            context,
            replyActionIntent.getIntExtra(Notification.EXTRA_NOTIFICATION_ID, 0),
            replyActionIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later the pending intent must be explicitly mutable so the
                // system can fill the RemoteInput result into it. Earlier versions get no explicit
                // mutability flag.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )

        notificationBuilder.addAction(
            NotificationCompat.Action.Builder(
                R.drawable.hs_beacon_notif_action_reply,
                replyLabel,
                replyPendingIntent
            )
                .addRemoteInput(remoteInput)
                .build()
        )
    }

    override fun addMarkAsReadAction(
        notificationId: Int,
        notificationBuilder: NotificationCompat.Builder
    ) {
        // The receiver learns which notification to mark from the id extra. Using notificationId
        // as the request code with FLAG_UPDATE_CURRENT keeps one mark-as-read intent per
        // notification.
        val markAsRead = Intent(context, MarkAsReadReceiver::class.java)
        markAsRead.putExtra(Notification.EXTRA_NOTIFICATION_ID, notificationId)
        val markAsReadPendingIntent = PendingIntent.getBroadcast(
            context, notificationId, markAsRead, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        notificationBuilder.addAction(
            NotificationCompat.Action.Builder(
                // Platform drawable resource id
                17301594,
                stringResolver.getNotificationMarkAsReadActionLabel(),
                markAsReadPendingIntent
            ).apply {
                // The semantic action lets the system and companion devices recognise this button
                // as mark-as-read.
                setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            }.build()
        )
    }
}
