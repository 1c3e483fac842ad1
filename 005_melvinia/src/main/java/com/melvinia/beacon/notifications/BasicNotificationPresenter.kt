/*
 * A minimal presenter for plain notifications that never rewrites an active notification and adds
 * no actions. Notifications posted through the inherited showNotification therefore carry only the
 * tap intent and, when a sender is given, a messaging style.
 */
package com.melvinia.beacon.notifications

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.melvinia.beacon.internal.presentation.push.NotificationDispatcher
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.common.PageState

internal class BasicNotificationPresenter(
    context: Context,
    beaconColors: PageState,
    stringResolver: BeaconStrings,
    androidNotifications: NotificationDispatcher
) : BaseNotificationPresenter(context, beaconColors, stringResolver, androidNotifications) {

    /**
     * This always returns false and posts nothing, whatever notification or message it receives.
     */
    override fun updateActiveNotification(
        notificationId: Int,
        notification: Notification,
        builder: NotificationCompat.Builder,
        conversationTitle: String?,
        messageBody: String,
        sender: Person,
        replyActionIntent: Intent?
    ): Boolean = false

    /**
     * Both action hooks are no-ops here, so the base showNotification calls them without effect.
     */
    override fun addReplyAction(
        replyActionIntent: Intent,
        notificationBuilder: NotificationCompat.Builder
    ) = Unit

    override fun addMarkAsReadAction(
        notificationId: Int,
        notificationBuilder: NotificationCompat.Builder
    ) = Unit
}
