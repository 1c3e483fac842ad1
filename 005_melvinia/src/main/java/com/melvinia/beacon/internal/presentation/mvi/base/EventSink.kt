/*
 * Declares a target for one-off view events, with helpers that deliver an event directly or after
 * switching to a given coroutine context.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.annotation.UiThread
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal interface EventSink<in E : Any> {

    @UiThread
    fun postEvent(viewEvent: E)

    object EventSinkHelper {
        fun <E : Any> postEvent(sink: EventSink<E>, event: E) {
            sink.postEvent(event)
        }

        // withContext suspends the caller until postEvent returns inside context.
        suspend fun <E : Any> postEventSuspend(
            sink: EventSink<E>,
            event: E,
            context: CoroutineContext
        ): Unit = withContext(context) {
            sink.postEvent(event)
        }
    }
}
