/*
 * Receives Firebase Cloud Messaging pushes and logs each payload. Only payloads recognised as
 * Beacon notifications go to the processor, and refreshed tokens are passed to Beacon.
 */
package com.melvinia.beacon.internal.presentation.push.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.ui.BeaconPushNotificationsProcessor
import timber.log.Timber

internal class BeaconFirebaseMessagingService : FirebaseMessagingService() {

    lateinit var processor: BeaconPushNotificationsProcessor

    override fun onCreate() {
        super.onCreate()
        // onCreate runs before any message is delivered, so the lateinit processor is set by the
        // time onMessageReceived uses it.
        processor = BeaconPushNotificationsProcessor()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        Beacon.logsEnabled()
        Timber.i("Push Payload: " + remoteMessage.data)
        if (BeaconPushNotificationsProcessor.isBeaconNotification(data)) {
            processor.process(applicationContext, data)
        }
    }

    override fun onNewToken(refreshedToken: String) {
        super.onNewToken(refreshedToken)
        Beacon.setFirebaseCloudMessagingToken(refreshedToken)
    }
}
