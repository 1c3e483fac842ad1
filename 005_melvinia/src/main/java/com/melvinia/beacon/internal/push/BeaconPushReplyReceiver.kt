/*
 * Forwards broadcasts whose action the reply handler accepts to that handler, together with the
 * receiving context.
 */
package com.melvinia.beacon.internal.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BeaconPushReplyReceiver : BroadcastReceiver() {

    /**
     * Built on the first broadcast, then reused by this receiver instance.
     */
    private val replyHandler: BeaconNotificationReplyHandler by lazy { BeaconNotificationReplyHandler() }

    override fun onReceive(context: Context, intent: Intent) {
        if (replyHandler.shouldHandle(intent.action)) {
            replyHandler.handle(context, intent)
        }
    }
}
