package com.melvinia.beacon.internal.presentation.push.receiver

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

/**
 * The "mark as read" action of a notification: removes the notification it came from.
 */
internal class MarkAsReadReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!intent.hasExtra(Notification.EXTRA_NOTIFICATION_ID)) return
        NotificationManagerCompat.from(context).cancel(intent.getIntExtra(Notification.EXTRA_NOTIFICATION_ID, 0))
    }
}
