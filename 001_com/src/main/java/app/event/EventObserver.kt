package app.event

import androidx.lifecycle.Observer

/**
 * An [Observer] for [Event]s, simplifying the pattern
 * of checking if the [Event]'s content has already been handled.
 *
 * [onEventUnhandledContent] is *only* called if the [Event]'s contents
 * has not been handled.
 */
open class EventObserver<T>(
    private val onEventUnhandledContent: (T) -> Unit
) : Observer<Event<out T>> {
    override fun onChanged(event: Event<out T>?) {
        // Null events and already handled content produce nothing, so the callback runs at most
        // once per event's content.
        event?.getContentIfNotHandled()?.let { unHandledContent ->
            onEventUnhandledContent(unHandledContent)
        }
    }
}
