/*
 * Receives presence-channel callbacks from the Pusher client and passes each non-null event's name
 * and data to RealtimeEventHandler. The public isAuthFailed flag is set by an authentication
 * failure and cleared after the next event is handed on, so it tracks whether the latest outcome
 * was an auth failure. Membership callbacks are ignored.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.pusher.client.channel.PresenceChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.channel.User
import timber.log.Timber

internal class PresenceChannelListener(
    private val realtimeEventHandler: RealtimeEventHandler
) : PresenceChannelEventListener {

    var isAuthFailed: Boolean = false

    override fun onSubscriptionSucceeded(channelName: String) {
        Timber.d("Presence onSubscriptionSucceeded $channelName")
    }

    override fun onAuthenticationFailure(message: String, e: Exception) {
        Timber.e(e, "Presence onAuthenticationFailure $message")
        isAuthFailed = true
    }

    override fun userSubscribed(channelName: String?, user: User?) {
        // unused
    }

    override fun userUnsubscribed(channelName: String?, user: User?) {
        // unused
    }

    override fun onEvent(event: PusherEvent?) {
        if (event != null) {
            Timber.d("Presence onEvent: ${event.eventName}, ${event.channelName}")
            realtimeEventHandler.handle(event.eventName, event.data)
            // Clearing happens only after handle returns, since a delivered event shows the
            // subscription is working again.
            isAuthFailed = false
        }
    }

    override fun onUsersInformationReceived(channelName: String?, users: MutableSet<User>?) {
        // unused
    }
}
