/*
 * Registers the push notification channels, reading each channel's id and name from BeaconStrings
 * and creating only the channels the system does not already have.
 */
package com.melvinia.beacon.internal.presentation.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.annotation.RequiresApi
import com.melvinia.beacon.internal.presentation.common.BeaconStrings

@RequiresApi(Build.VERSION_CODES.O)
internal class AndroidNotificationChannels(
  private val notificationManager: NotificationManager,
  private val stringResolver: BeaconStrings
) : NotificationChannelsCreator {

  @RequiresApi(Build.VERSION_CODES.O)
  private fun ensureChannel(id: String, name: String) {
    // Searches every registered channel by id; an existing channel is left untouched, so repeated
    // calls never recreate it or change its name or importance.
    val existingChannel = notificationManager.notificationChannels.find { it?.id == id }
    if (existingChannel == null) {
      notificationManager.createNotificationChannel(
        NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT)
      )
    }
  }

  /**
   * NotificationDispatcher calls this before every post, so it must stay idempotent; the chat
   * channel takes its name from chatNotificationChannelIdDefault.
   */
  override fun createChannels() {
    ensureChannel(
      stringResolver.chatNotificationChannelId,
      stringResolver.chatNotificationChannelIdDefault
    )
    ensureChannel(
      stringResolver.notificationChannelId,
      stringResolver.notificationChannelName
    )
  }
}
