/*
 * Renders chat notifications that grow into a running conversation. updateActiveNotification pulls
 * the MessagingStyle out of a notification already on screen, rebuilds it around the local user
 * with a capped history, appends the incoming message and reposts it under the same id. Both the
 * show and update paths add a reply action with a text input when a reply intent is supplied, and
 * always add a mark-as-read action that broadcasts the notification id to MarkAsReadReceiver.
 */
package com.melvinia.beacon.notification.renderer

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.Action
import androidx.core.app.NotificationCompat.Builder
import androidx.core.app.NotificationCompat.MessagingStyle
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import com.melvinia.beacon.core.notification.push.AndroidNotifications
import com.melvinia.beacon.internal.presentation.common.BeaconStringProvider
import com.melvinia.beacon.internal.presentation.common.ColorPalette
import com.melvinia.beacon.internal.presentation.push.receiver.MarkAsReadReceiver
import com.melvinia.beacon.ui.R

internal class MessagingStyleNotificationRenderer(
    context: Context,
    beaconColors: ColorPalette,
    stringResolver: BeaconStringProvider,
    androidNotifications: AndroidNotifications
) : BaseNotificationRenderer(
    context,
    beaconColors,
    stringResolver,
    androidNotifications
) {

    @RequiresApi(Build.VERSION_CODES.N)
    private fun Notification.extractMessagingStyle(): MessagingStyle? {
        val currentStyle = NotificationCompat
            .MessagingStyle
            .extractMessagingStyleFromNotification(this)
        return currentStyle?.let {
            // A fresh style is built instead of reusing the extracted one, so the user person
            // always comes from createUserPerson and only the title and messages carry over.
            val newStyle = MessagingStyle(createUserPerson())
            newStyle.setConversationTitle(it.conversationTitle)
            copyMessages(it.messages, newStyle)
            newStyle
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private fun copyMessages(
        messageList: MutableList<MessagingStyle.Message>?,
        newStyle: MessagingStyle
    ) {
        if (messageList.isNullOrEmpty()) return
        // With 5 earlier messages the oldest is dropped, 4 are copied and the new one makes 5.
        // With 3, all 3 are copied and the total becomes 4. Only one message is ever removed, so a
        // list of 7 still keeps 6.
        if (messageList.size >= 5) {
            messageList.removeAt(0) // remove the oldest message
        }
        messageList.forEach {
            newStyle.addMessage(
                MessagingStyle.Message(
                    it.text,
                    it.timestamp,
                    it.person
                )
            )
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun addReplyAction(messageReplyIntent: Intent, builder: Builder) {
        val replyLabel = stringResolver.getNotificationReplyLabel()
        val remoteInput = RemoteInput.Builder(
            "com.melvinia.beacon.ui.NOTIFICATION_KEY_REPLY"
        ).setLabel(replyLabel)
            .build()
        // Every reply action uses request code 0, so with FLAG_UPDATE_CURRENT the latest intent's
        // extras replace those of earlier ones. On Android 12 and later the PendingIntent must be
        // explicitly mutable so the system can fill in the typed reply.
        val replyAction = PendingIntent.getBroadcast(
            context,
            0,
            messageReplyIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )
        val action = Action.Builder(
            R.drawable.hs_beacon_notif_action_reply,
            replyLabel,
            replyAction
        )
        action.addRemoteInput(remoteInput)
        builder.addAction(action.build())
    }

    override fun addMarkAsReadAction(id: Int, builder: Builder) {
        val markAsReadIntent = Intent(context, MarkAsReadReceiver::class.java)
        markAsReadIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, id)
        // Using the notification id as the request code gives each notification its own pending
        // intent. The id extra tells the receiver which notification to act on.
        val markAsReadPendingIntent = PendingIntent.getBroadcast(
            context,
            id,
            markAsReadIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val action = Action.Builder(
            // framework drawable resource id
            17301594,
            stringResolver.getNotificationMarkAsReadLabel(),
            markAsReadPendingIntent
        )
        action.setSemanticAction(Action.SEMANTIC_ACTION_MARK_AS_READ)
        builder.addAction(action.build())
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun updateActiveNotification(
        id: Int,
        activeNotification: Notification,
        notificationBuilder: Builder,
        title: String?,
        message: String,
        sender: Person,
        intent: Intent?
    ): Boolean {
        val text = formatHtml(message)
        val contentTitle = formatCompactHtml(title)

        // When the active notification has no messaging style this returns false without posting
        // anything. A null title keeps the extracted conversation title.
        return activeNotification.extractMessagingStyle()?.run {
            contentTitle?.let { setConversationTitle(it) }
            addMessage(
                MessagingStyle.Message(
                    text,
                    System.currentTimeMillis(),
                    sender
                )
            )
            intent?.let { addReplyAction(intent, notificationBuilder) }
            addMarkAsReadAction(id, notificationBuilder)
            contentTitle?.let {
                notificationBuilder.setContentTitle(it)
            }
            notificationBuilder.setStyle(this)
            // The repost replaces the notification with the same id. setOnlyAlertOnce keeps it
            // from sounding again while it is still shown.
            notificationBuilder.setOnlyAlertOnce(true)
            val newNotification = notificationBuilder.build()
            androidNotifications.show(id, newNotification)
            true
        } ?: false
    }
}
