/*
 * Base reducer that keeps the latest view state and a stream of events in LiveData, and implements
 * Reducer's push and post calls by writing to them. Subclasses supply reduce and initialState.
 * ReducerViewModel reads distinctState and observeEvents. The helper wrappers send their calls
 * back into pushStateImmediate and postEvent, and can switch coroutine context first.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.annotation.UiThread
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Transformations
import com.melvinia.beacon.internal.core.event.Event
import com.melvinia.beacon.internal.core.event.EventLiveData
import kotlin.coroutines.CoroutineContext

internal abstract class BaseViewStateReducer<A : Any, S : Any, E : Any> :
    Reducer<A, S, E>,
    DefaultLifecycleObserver {

    private val stateData = MediatorLiveData<RestorableViewState<S>>()
    private val eventData = EventLiveData<E>()

    /**
     * Equal consecutive values are dropped. RestorableViewState is a data class, so pushing the
     * same state with restoring true after false still emits.
     */
    open fun distinctState(): LiveData<RestorableViewState<S>> = Transformations.distinctUntilChanged(stateData)

    open fun observeEvents(): LiveData<Event<E>> = eventData.liveData

    /**
     * Nothing has been pushed yet while the holder is empty, so initialState is returned.
     */
    open fun currentState(): S = stateData.value?.viewState ?: initialState()

    override fun pushStateImmediate(viewState: S, restoring: Boolean) {
        stateData.value = RestorableViewState(
            viewState = viewState,
            restoringState = restoring
        )
    }

    override fun postEvent(viewEvent: E) {
        eventData.setEvent(viewEvent)
    }

    @UiThread
    fun postState(state: S) = Reducer.ReducerHelper.postState(this, state)

    suspend fun postStateSuspend(state: S, context: CoroutineContext) =
        Reducer.ReducerHelper.postStateSuspend(this, state, context)

    fun sendEvent(event: E) = Reducer.ReducerHelper.postEvent(this, event)

    suspend fun postEventSuspend(event: E, context: CoroutineContext) =
        Reducer.ReducerHelper.postEventSuspend(this, event, context)
}
