/*
 * Renders notifications with the base display but adds no reply or mark-as-read actions and never
 * updates an existing notification in place.
 */
package com.melvinia.beacon.notification.renderer

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat.Builder
import androidx.core.app.Person
import com.melvinia.beacon.core.notification.push.AndroidNotifications
import com.melvinia.beacon.internal.presentation.common.BeaconStringProvider
import com.melvinia.beacon.internal.presentation.common.ColorPalette

internal class LegacyNotificationRenderer(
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

    /**
     * Both action hooks are empty, so notifications from this renderer carry only the tap content
     * intent.
     */
    override fun addReplyAction(messageReplyIntent: Intent, builder: Builder) {
        // no-op
    }

    override fun addMarkAsReadAction(id: Int, builder: Builder) {
        // no-op
    }

    override fun updateActiveNotification(
        id: Int,
        activeNotification: Notification,
        notificationBuilder: Builder,
        title: String?,
        message: String,
        sender: Person,
        intent: Intent?
    ): Boolean {
        // Returning false reports that the active notification was left unchanged, and nothing is
        // posted here.
        return false
    }
}
