/*
 * Funnels events into handleEvent, either directly or after switching coroutine context.
 */
package com.melvinia.common.mvi

import androidx.annotation.UiThread
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

interface MviEventSink<E : Any> {
    @UiThread
    fun handleEvent(event: E)

    fun E.postEvent() {
        handleEvent(this)
    }

    /**
     * Switches to the given context first, because handleEvent is marked to run on the UI thread.
     */
    suspend fun postEventWithContext(event: E, context: CoroutineContext) =
        withContext(context) { handleEvent(event) }
}
