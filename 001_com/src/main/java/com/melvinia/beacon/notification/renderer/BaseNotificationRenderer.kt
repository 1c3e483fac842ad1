/*
 * Builds and posts Android chat notifications with NotificationCompat, and leaves the reply,
 * mark-as-read and update behaviour to subclasses. A caller gets a tinted, auto-cancelling builder
 * with a tap intent from createNotificationBuilder, then passes it to showNotification. That
 * method formats the HTML title and message, attaches a MessagingStyle when a sender is given,
 * lets the subclass hooks add actions, then builds the notification and posts it through
 * AndroidNotifications under the given id. dismissNotification cancels by that same id.
 */
package com.melvinia.beacon.notification.renderer

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat.Builder
import androidx.core.app.NotificationCompat.MessagingStyle
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import com.melvinia.beacon.core.notification.push.AndroidNotifications
import com.melvinia.beacon.internal.presentation.common.BeaconStringProvider
import com.melvinia.beacon.internal.presentation.common.ColorPalette
import com.melvinia.beacon.ui.R

internal abstract class BaseNotificationRenderer(
    protected val context: Context,
    private val beaconColors: ColorPalette,
    protected val stringResolver: BeaconStringProvider,
    protected val androidNotifications: AndroidNotifications
) : NotificationRenderer {

    /**
     * The local user shown in messaging styles is the default user name with the user drawable
     * tinted in the palette's primary colour.
     */
    override fun createUserPerson(): Person {
        return Person.Builder()
            .setName(stringResolver.getDefaultUsersName())
            .setIcon(
                IconCompat.createWithResource(
                    context, R.drawable.hs_beacon_ic_push_nofication_user
                ).setTint(beaconColors.primaryColor())
            ).build()
    }

    override fun createNotificationBuilder(
        onPressLaunchActivityIntent: Intent,
        channelId: String,
        notificationId: Int
    ): Builder {
        // The notification id as request code gives each notification its own content intent;
        // FLAG_ONE_SHOT lets it be sent only once.
        val contentIntent = PendingIntent.getActivity(
            context,
            notificationId,
            onPressLaunchActivityIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        return Builder(context, channelId)
            .setColor(beaconColors.primaryColor())
            .setSmallIcon(R.drawable.hs_beacon_ic_notification)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(contentIntent)
    }

    override fun showNotification(
        id: Int,
        notificationBuilder: Builder,
        title: String,
        message: String,
        sender: Person?,
        intent: Intent?
    ) {
        val text = formatHtml(message)
        val contentTitle = formatCompactHtml(title)
        // setBuilder attaches the style to the builder, so it has to run before build. With a null
        // sender the notification stays a plain title and text.
        sender?.let {
            MessagingStyle(it)
                .setConversationTitle(contentTitle)
                .addMessage(text, System.currentTimeMillis(), it)
                .setBuilder(notificationBuilder)
        }
        // Actions must be added before build to appear in the posted notification. The reply
        // action is added only when a reply intent is given, while the mark-as-read hook runs on
        // every call.
        intent?.let { addReplyAction(intent, notificationBuilder) }
        addMarkAsReadAction(id, notificationBuilder)
        notificationBuilder.setContentTitle(contentTitle)
        notificationBuilder.setContentText(text)
        val newNotification = notificationBuilder.build()
        androidNotifications.show(id, newNotification)
    }

    /**
     * Cancels by the same id passed to showNotification, so a later show with that id replaces the
     * notification rather than adding a second one.
     */
    override fun dismissNotification(id: Int) {
        androidNotifications.cancel(id)
    }
}
