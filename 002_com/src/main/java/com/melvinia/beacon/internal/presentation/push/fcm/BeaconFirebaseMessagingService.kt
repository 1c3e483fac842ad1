/*
 * Handles Firebase Cloud Messaging callbacks. Each refreshed token is passed to Beacon. Each
 * incoming payload is optionally logged and then handed to the processor only if the processor's
 * static check identifies it as a Beacon notification; all other messages are ignored.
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
        // Created in onCreate because a service's onCreate runs before its message callbacks, so
        // the lateinit processor is set before onMessageReceived reads it.
        processor = BeaconPushNotificationsProcessor()
    }

    override fun onNewToken(refreshedToken: String) {
        super.onNewToken(refreshedToken)
        Beacon.setFirebaseCloudMessagingToken(refreshedToken)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (Beacon.logsEnabled()) {
            // Logs the full data map, and only when Beacon logging is enabled.
            Timber.i("Push Payload: ${remoteMessage.data}")
        }

        val isBeaconNotification =
            BeaconPushNotificationsProcessor.isBeaconNotification(remoteMessage.data)

        if (isBeaconNotification)
            processor.process(applicationContext, remoteMessage.data)
    }
}
