/*
 * Bridges Firebase Cloud Messaging to Beacon: onCreate builds the processor before any message can
 * arrive, each message's data map is logged and handed on only if the static check accepts it, and
 * every refreshed token is passed to Beacon.
 */
package com.melvinia.beacon.internal.common.push.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.ui.BeaconPushNotificationsProcessor
import timber.log.Timber

class BeaconFirebaseMessagingService : FirebaseMessagingService() {

    lateinit var processor: BeaconPushNotificationsProcessor

    override fun onCreate() {
        super.onCreate()
        processor = BeaconPushNotificationsProcessor()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val payloadData = remoteMessage.data

        Beacon.logsEnabled()
        Timber.i("Push Payload: ${remoteMessage.data}")

        // Payloads that fail this check are logged but otherwise dropped.
        if (BeaconPushNotificationsProcessor.isBeaconNotification(payloadData)) {
            processor.process(applicationContext, payloadData)
        }
    }

    override fun onNewToken(refreshedToken: String) {
        super.onNewToken(refreshedToken)
        Beacon.setFirebaseCloudMessagingToken(refreshedToken)
    }
}
