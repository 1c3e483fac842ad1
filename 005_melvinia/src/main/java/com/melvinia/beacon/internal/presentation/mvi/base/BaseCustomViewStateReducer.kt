package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.internal.presentation.common.Event
import com.melvinia.beacon.internal.presentation.common.EventLiveData

/**
 * Base reducer that keeps the current view state in a [MutableLiveData] and sends one-off
 * view events through an [EventLiveData]. Posting a state or an event uses the default
 * implementations inherited from [ViewStateReducer].
 */
abstract class BaseCustomViewStateReducer<A, S : Any, E : Any>
    : ViewStateReducer<A, S, E>, DefaultLifecycleObserver {

    val viewState = MutableLiveData<S>()

    private val events = EventLiveData<E>()

    fun getEvents(): LiveData<Event<E>> = events.liveData()

    /**
     * Falls back to initialState() until a state has been set; the fallback is not stored in
     * viewState.
     */
    fun currentState(): S = viewState.value ?: initialState()

    override fun setViewState(viewState: S) {
        // Assigning value goes through LiveData.setValue, so this must run on the main thread.
        this.viewState.value = viewState
    }

    override fun sendEvent(viewEvent: E) {
        events.send(viewEvent)
    }
}
