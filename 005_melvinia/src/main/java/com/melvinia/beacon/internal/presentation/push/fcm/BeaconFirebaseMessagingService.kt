package com.melvinia.beacon.internal.presentation.push.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.ui.BeaconPushNotificationsProcessor
import timber.log.Timber

/**
 * Offers a simple way to enable Push Notifications.
 * When integrating the SDK, the developer can add this Service to the AndroidManifest.xml.
 */
class BeaconFirebaseMessagingService : FirebaseMessagingService() {

  lateinit var processor: BeaconPushNotificationsProcessor

  override fun onCreate() {
    super.onCreate()

    // onCreate runs before any onMessageReceived, so the lateinit is set before it is read.
    processor = BeaconPushNotificationsProcessor()
  }

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    // Don't use `getNotification()`, as we treat all messages as data messages.

    val data = remoteMessage.data

    Beacon.logsEnabled()
    Timber.i("Push Payload: " + remoteMessage.data)

    // Messages that are not Beacon notifications are ignored, so other push senders are left
    // alone.
    if (BeaconPushNotificationsProcessor.isBeaconNotification(data)) {
      processor.process(applicationContext, data)
    }
  }

  override fun onNewToken(refreshedToken: String) {
    super.onNewToken(refreshedToken)
    // Forwards every refreshed token to Beacon.
    Beacon.setFirebaseCloudMessagingToken(refreshedToken)
  }
}
