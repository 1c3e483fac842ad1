/*
 * Wraps a reducer in a ViewModel. Its state and events are relayed through MediatorLiveData,
 * actions are reduced against the current state, and bundle saving and lifecycle observation are
 * delegated to the reducer.
 */
package com.melvinia.common.mvi

import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.event.Event

class MviViewModel<A : Any, S : Any, E : Any>(
    private val reducer: MviReducer<A, S, E>
) : ViewModel(), BindLifecycle {

    private val state = MediatorLiveData<MviViewState<S>>()
    private val events = MediatorLiveData<Event<E>>()

    init {
        reducer.attachScope(viewModelScope)

        // Seeds the state so that dispatchAction's non-null assertion holds before the reducer's
        // LiveData emits.
        state.value = MviViewState(reducer.getState())
        state.addSource(
            reducer.getViewStateLiveData(),
            state::setValue
        )
        events.addSource(reducer.getEvents()) { event ->
            when (event) {
                is ErrorState -> {
                    // Unrecoverable errors are rethrown from the observer callback instead of
                    // reaching event observers.
                    if (!event.isRecoverable) {
                        throw event.error
                    } else {
                        events.value = event
                    }
                }
                else -> events.value = event
            }
        }
    }

    override fun getState() = state

    override fun getEvents() = events

    fun dispatchAction(action: A) {
        reducer.reduceIfNeeded(action, state.value!!.viewState)
    }

    fun saveState(bundle: Bundle) {
        reducer.saveState(bundle)
    }

    fun restoreState(bundle: Bundle) {
        reducer.restoreState(bundle)
    }

    /**
     * Adding the reducer as an observer lets it follow the owner's lifecycle.
     */
    override fun bindLifecycle(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(reducer)
    }
}
