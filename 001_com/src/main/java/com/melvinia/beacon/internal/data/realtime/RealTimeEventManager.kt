/*
 * Starts and stops realtime updates together: each callback from the message count checker
 * refreshes the pusher service, and stop shuts the two down in the reverse of their start order.
 */
package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.internal.data.realtime.pusher.PusherService

internal class RealTimeEventManager(
    private val messageCountChecker: MessageCountChecker,
    private val pusherService: PusherService
) {

    fun start() {
        messageCountChecker.start {
            pusherService.refresh()
        }
        pusherService.start()
    }

    fun stop() {
        pusherService.stop()
        messageCountChecker.stop()
    }
}
