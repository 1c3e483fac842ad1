package com.melvinia.beacon.internal.core.event

import androidx.lifecycle.Observer

/**
 * An [Event] observer that passes the content handed out by the [Event] to
 * onEventUnhandledContent, unless the event or that content is null.
 */
open class EventObserver<T>(
    private val onEventUnhandledContent: (T) -> Unit
) : Observer<Event<out T>> {
    /**
     * The out projection lets this observer take Events whose content is any subtype of T.
     */
    override fun onChanged(event: Event<out T>?) = event?.consume()?.let(onEventUnhandledContent) ?: Unit
}
