/*
 * Links a message-count checker to the Pusher connection: start registers a refresh callback with
 * the checker and then connects, while stop disconnects first and then stops the checker.
 */
package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.internal.data.realtime.pusher.PusherService

internal class ChatEventSynchronizerService(
    private val messageCountChecker: MessageCountChecker,
    private val pusherService: PusherService
) {

    fun start() {
        // The checker decides when this callback runs; this class only supplies it.
        messageCountChecker.start {
            // Refresh the realtime connection whenever the checker asks for it.
            (pusherService::refreshConnectionIfNeeded)()
        }
        pusherService.connect()
    }

    fun stop() {
        pusherService.disconnect()
        messageCountChecker.stop()
    }
}
