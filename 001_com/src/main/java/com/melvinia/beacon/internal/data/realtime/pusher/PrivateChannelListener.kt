/*
 * Receives private-channel callbacks from the Pusher client and passes each non-null event's name
 * and data to RealtimeEventHandler. The public isAuthFailed flag is raised by an authentication
 * failure and lowered again once a later event has been handed on.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import timber.log.Timber

internal class PrivateChannelListener(
    private val realtimeEventHandler: RealtimeEventHandler
) : PrivateChannelEventListener {

    var isAuthFailed: Boolean = false

    override fun onSubscriptionSucceeded(channelName: String) {
        Timber.d("private onSubscriptionSucceeded $channelName")
    }

    override fun onAuthenticationFailure(message: String, e: Exception) {
        Timber.e(e, "private onAuthenticationFailure $message")
        isAuthFailed = true
    }

    override fun onEvent(event: PusherEvent?) {
        if (event != null) {
            Timber.d("private onEvent: ${event.eventName}, ${event.channelName}")
            realtimeEventHandler.handle(event.eventName, event.data)
            // Reset only after the handler has been given the event.
            isAuthFailed = false
        }
    }
}
