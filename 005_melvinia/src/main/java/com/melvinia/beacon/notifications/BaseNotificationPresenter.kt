/*
 * Builds and posts the app's push notifications using the Android setup shared by both presenter
 * variants. A caller first gets a builder from createNotificationBuilder, which sets the color,
 * icon, sound, auto-cancel and tap intent. It then passes that builder to showNotification, which
 * formats the HTML title and body, optionally wraps them in a messaging style for the sender, lets
 * the subclass add its actions, and posts under the given id. dismissNotification cancels by that
 * same id, so posting and cancelling must use matching ids.
 */
package com.melvinia.beacon.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import com.melvinia.beacon.internal.presentation.push.NotificationDispatcher
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.common.PageState
import com.melvinia.beacon.ui.R

internal abstract class BaseNotificationPresenter(
    protected val context: Context,
    private val beaconColors: PageState,
    protected val stringResolver: BeaconStrings,
    protected val androidNotifications: NotificationDispatcher
) : NotificationPresenter {

    /**
     * The default user for messaging styles is a tinted stock icon with the configured default
     * name. copyMessagingStyle in the messaging-style presenter also uses this person as the
     * style's user.
     */
    override fun createPerson(): Person {
        return Person.Builder()
            .setName(stringResolver.notificationDefaultUsersName)
            .setIcon(
                IconCompat.createWithResource(
                    context,
                    R.drawable.hs_beacon_ic_push_nofication_user
                ).setTint(beaconColors.pageSize)
            )
            .build()
    }

    override fun createNotificationBuilder(
        onPressLaunchActivityIntent: Intent,
        channelId: String,
        notificationId: Int,
    ): NotificationCompat.Builder {
        // The notification id as request code gives each notification its own tap intent.
        // FLAG_ONE_SHOT lets it be sent only once. Auto-cancel below also removes the
        // notification when it is tapped.
        val resultPendingIntent = PendingIntent.getActivity(
            context, notificationId, onPressLaunchActivityIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(context, channelId)
            .setColor(beaconColors.pageSize)
            .setSmallIcon(R.drawable.hs_beacon_ic_notification)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(resultPendingIntent)
    }

    override fun showNotification(
        notificationId: Int,
        builder: NotificationCompat.Builder,
        conversationTitle: String,
        messageBody: String,
        sender: Person?,
        replyActionIntent: Intent?
    ) {
        val formattedMessageBody = messageBody.formatHtml()
        val formattedConversationTitle = conversationTitle.formatCompactHtml()
        // Without a sender no MessagingStyle is set, so the notification shows only the plain
        // title and text set below. setBuilder attaches the style to this builder.
        sender?.let {
            NotificationCompat.MessagingStyle(it)
                .setConversationTitle(formattedConversationTitle)
                .addMessage(formattedMessageBody, System.currentTimeMillis(), it)
                .setBuilder(builder)
        }
        replyActionIntent?.let {
            addReplyAction(it, builder)
        }
        // Actions must be added before build() so they are part of the posted notification. In the
        // basic presenter both hooks do nothing.
        addMarkAsReadAction(notificationId, builder)

        with(builder) {
            setContentTitle(formattedConversationTitle)
            setContentText(formattedMessageBody)
            androidNotifications.post(notificationId, build())
        }
    }

    override fun dismissNotification(notificationId: Int) {
        androidNotifications.cancel(notificationId)
    }
}
