/*
 * Posts, cancels and looks up notifications through NotificationManager. It ensures channels exist
 * before each post and skips posting when notifications are disabled.
 */
package com.melvinia.beacon.internal.presentation.push

import android.app.Notification
import android.app.NotificationManager
import android.os.Build

internal class NotificationDispatcher(
  private val notificationManager: NotificationManager,
  private val notificationChannelsCreator: NotificationChannelsCreator
) {

  /**
   * areNotificationsEnabled needs API 24, so older devices are always treated as allowing posts.
   */
  private fun canPost(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
      notificationManager.areNotificationsEnabled()

  fun post(id: Int, notification: Notification) {
    if (canPost()) {
      // Channels are ensured before notify because on API 26 and later a notification aimed at an
      // unregistered channel is not shown.
      notificationChannelsCreator.createChannels()
      notificationManager.notify(id, notification)
    }
  }

  fun cancel(id: Int) {
    notificationManager.cancel(id)
  }

  fun getActiveNotification(id: Int): Notification? {
    // activeNotifications needs API 23. Below that, or when no active notification has this id,
    // null is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return notificationManager.activeNotifications.firstOrNull { it.id == id }?.notification
    }
    return null
  }
}
