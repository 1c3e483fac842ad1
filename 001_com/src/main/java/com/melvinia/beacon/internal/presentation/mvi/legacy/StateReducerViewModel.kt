/*
 * Connects a ViewStateReducer to a view model. State starts at the reducer's default and then
 * follows the reducer's state LiveData. Events follow the reducer's queue, and each dispatched
 * action is reduced against the current state.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.annotation.CallSuper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import app.event.Event

/**
 * Legacy ViewModel that uses a [ViewStateReducer]
 */
internal class StateReducerViewModel(
    private val reducer: ViewStateReducer
) : LegacyViewModel() {

    override val state: MediatorLiveData<ViewState> = MediatorLiveData()

    override val events: MediatorLiveData<Event<ViewEvent>> = MediatorLiveData()

    init {
        state.value = reducer.defaultState
        state.addSource(reducer.stateLiveData) { viewState ->
            when {
                // An SDK init error is thrown out of the source callback instead of becoming the
                // shown state.
                viewState is ViewState.ErrorState && viewState.isSdkInitError() -> {
                    throw viewState.exception
                }
                else -> state.value = viewState
            }
        }
        events.addSource(reducer.getViewEvents().liveData) { viewEvent ->
            events.value = viewEvent
        }
    }

    override fun dispatch(action: ViewAction) {
        // The non-null assertion relies on init having set a value before any dispatch.
        reducer.reduce(action, viewState = state.value!!)
    }

    @CallSuper
    override fun observe(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(reducer)
    }
}
