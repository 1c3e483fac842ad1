/*
 * View model that copies a reducer's distinct state and its events into its own LiveData and
 * passes actions on to the reducer.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.annotation.CallSuper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import com.melvinia.beacon.internal.core.event.Event

internal class ReducerViewModel<A : Any, S : Any, E : Any>(
    val viewName: String,
    val reducer: BaseViewStateReducer<A, S, E>
) : MviViewModel<A, S, E>() {

    val stateData = MediatorLiveData<RestorableViewState<S>>()
    val eventData = MediatorLiveData<Event<E>>()

    init {
        // Seeding the initial state here keeps stateData from ever being null, which the non-null
        // assertion in dispatch depends on.
        stateData.value = RestorableViewState(viewState = reducer.initialState())
        stateData.addSource(reducer.distinctState(), stateData::setValue)

        eventData.addSource(reducer.observeEvents()) {
            // Ready error events are rethrown instead of being forwarded
            val errorState = it.peekContent() as? ErrorState
            // An ErrorState that is not ready is forwarded like any other event.
            if (errorState != null && errorState.isReady) {
                throw errorState.error
            } else {
                eventData.value = it
            }
        }
    }

    fun dispatch(action: A) {
        // Passes the last state this view model has seen, not the reducer's own holder.
        reducer.reduce(action, stateData.value!!.viewState)
    }

    @CallSuper
    fun bindLifecycle(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(reducer)
    }
}
