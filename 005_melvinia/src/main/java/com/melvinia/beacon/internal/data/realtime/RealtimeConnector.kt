/*
 * `connect` starts the message-count checks before opening the Pusher connection, and each
 * finished check calls `onCountExceeded`. `disconnect` closes Pusher first and then stops the
 * checks.
 */
package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.internal.data.realtime.pusher.PusherRealtimeClient

internal class RealtimeConnector(
    private val messageCountChecker: MessageCountChecker,
    private val pusherService: PusherRealtimeClient
) {

    fun connect() {
        messageCountChecker.start { pusherService.onCountExceeded() }
        pusherService.connect()
    }

    fun disconnect() {
        pusherService.disconnect()
        messageCountChecker.stop()
    }
}
