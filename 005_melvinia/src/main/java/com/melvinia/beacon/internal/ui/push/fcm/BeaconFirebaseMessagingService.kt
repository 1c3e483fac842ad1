/*
 * Handles Firebase Cloud Messaging callbacks. The data map of each incoming message is logged and,
 * if recognized as a Beacon notification, handed to a processor created once in onCreate.
 * Refreshed tokens are passed on to Beacon.
 */
package com.melvinia.beacon.internal.ui.push.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.ui.BeaconPushNotificationsProcessor
import timber.log.Timber

class BeaconFirebaseMessagingService : FirebaseMessagingService() {

    lateinit var processor: BeaconPushNotificationsProcessor

    override fun onCreate() {
        super.onCreate()
        // Android calls onCreate before delivering messages, so the lateinit processor is set
        // before onMessageReceived reads it.
        processor = BeaconPushNotificationsProcessor()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        Beacon.logsEnabled()
        Timber.i("Push Payload: " + remoteMessage.data)
        // Messages that fail this check are only logged.
        if (BeaconPushNotificationsProcessor.isBeaconNotification(data)) {
            processor.process(applicationContext, data)
        }
    }

    override fun onNewToken(refreshedToken: String) {
        super.onNewToken(refreshedToken)
        Beacon.setFirebaseCloudMessagingToken(refreshedToken)
    }
}
