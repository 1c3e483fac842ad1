package com.melvinia.beacon.internal.core.event

/**
 * Wraps a one-off value sent through LiveData: [consume] hands the content out once, later calls
 * give null, so a re-delivered event (e.g. after a configuration change) is not handled twice.
 */
open class Event<out T>(private val content: T) {

    var isConsumed = false
        private set

    fun consume(): T? =
        if (isConsumed) {
            null
        } else {
            isConsumed = true
            content
        }

    /**
     * The content, whether consumed or not; the event is left as it was.
     */
    fun peekContent(): T = content
}
