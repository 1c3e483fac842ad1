/*
 * Contract for a producer of one-shot ConversationEvents: subscribers read the SingleLiveEvent,
 * and dispatchEvent pushes events into it.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import com.melvinia.common.lifecycle.SingleLiveEvent
import mvi.ConversationEvent

internal interface ViewEventSource {

    fun subscribeToEvents(): SingleLiveEvent<ConversationEvent>

    fun dispatchEvent(event: ConversationEvent)

    // Sends this event to the subscribers.
    fun ConversationEvent.sendEvent() {
        dispatchEvent(this)
    }
}
