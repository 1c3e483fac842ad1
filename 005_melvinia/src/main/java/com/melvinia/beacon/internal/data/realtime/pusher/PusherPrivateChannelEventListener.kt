/*
 * Receives events from a Pusher private channel and forwards each non-null event's name and data
 * to RealtimeEventHandler, while authError tracks whether authentication has failed since the last
 * handled event.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent

import timber.log.Timber

internal class PusherPrivateChannelEventListener(
    private val realtimeEventHandler: RealtimeEventHandler
) : PrivateChannelEventListener {

    // Set when private channel authentication fails, cleared on the next received event
    var authError: Boolean = false

    override fun onAuthenticationFailure(message: String, e: Exception) {
        Timber.e(e, "private onAuthenticationFailure $message")
        authError = true
    }

    override fun onSubscriptionSucceeded(channelName: String) {
        Timber.d("private onSubscriptionSucceeded $channelName")
    }

    override fun onEvent(event: PusherEvent?) {
        // A null event is ignored and leaves authError untouched.
        event?.let {
            Timber.d("private onEvent: ${it.eventName}, ${it.channelName}")
            realtimeEventHandler.handle(it.eventName, it.data)
            // This runs only after handle returns, so if handle throws, authError keeps its
            // previous value.
            authError = false
        }
    }
}
