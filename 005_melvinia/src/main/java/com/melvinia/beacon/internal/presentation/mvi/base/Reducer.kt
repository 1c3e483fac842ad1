/*
 * Defines a reducer that takes an action and the current state and answers with state pushes and
 * events. Its helpers send all state and event posting into pushStateImmediate and postEvent.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.annotation.UiThread
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal interface Reducer<A : Any, S : Any, E : Any> : EventSink<E> {

    @UiThread
    fun pushStateImmediate(viewState: S, restoring: Boolean = false)

    fun reduce(action: A, state: S)

    fun initialState(): S

    object ReducerHelper {
        @UiThread
        fun <A : Any, S : Any, E : Any> postState(reducer: Reducer<A, S, E>, state: S) {
            reducer.pushStateImmediate(state)
        }

        /**
         * Switches to context before pushing, so the push runs wherever context dispatches.
         * pushStateImmediate is marked for the UI thread. The restoring flag is always false on
         * this path.
         */
        suspend fun <A : Any, S : Any, E : Any> postStateSuspend(
            reducer: Reducer<A, S, E>,
            state: S,
            context: CoroutineContext
        ): Unit = withContext(context) {
            reducer.pushStateImmediate(state)
        }

        fun <A : Any, S : Any, E : Any> postEvent(reducer: Reducer<A, S, E>, event: E) {
            EventSink.EventSinkHelper.postEvent(reducer, event)
        }

        suspend fun <A : Any, S : Any, E : Any> postEventSuspend(
            reducer: Reducer<A, S, E>,
            event: E,
            context: CoroutineContext
        ) {
            return EventSink.EventSinkHelper.postEventSuspend(reducer, event, context)
        }
    }
}
