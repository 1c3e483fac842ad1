/*
 * Declares how view events are sent and exposed as an EventQueue, and lets a ViewEvent send
 * itself.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.annotation.UiThread
import app.event.EventQueue

/**
 * Emits [ViewEvent]s
 */
internal interface EventEmitter {

    /**
     * Emit an event
     */
    @UiThread
    fun sendEvent(viewEvent: ViewEvent)

    fun getViewEvents(): EventQueue<ViewEvent>

    fun ViewEvent.postEvent() = sendEvent(this)
}
