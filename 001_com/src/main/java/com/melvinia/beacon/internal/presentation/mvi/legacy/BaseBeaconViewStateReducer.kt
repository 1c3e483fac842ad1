/*
 * Keeps a reducer's current view state in LiveData and queues one-off view events, with
 * main-thread and background-thread ways to publish each. Until a state is set, IdleState stands
 * in.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.event.EventQueue

internal abstract class BaseBeaconViewStateReducer : ViewStateReducer, DefaultLifecycleObserver {

    val viewStates = MutableLiveData<ViewState>()
    override val stateLiveData: LiveData<ViewState>
        get() = viewStates

    private val viewEvents = EventQueue<ViewEvent>()

    override fun getViewEvents(): EventQueue<ViewEvent> = viewEvents

    override val defaultState: ViewState
        get() = ViewState.IdleState

    fun getCurrentState(): ViewState = (viewStates.value ?: defaultState)

    override fun setState(viewState: ViewState) {
        viewStates.value = viewState
    }

    /**
     * postValue delivers the value on the main thread later, so getCurrentState can still return
     * the old state right after this call.
     */
    fun postStateAsync(viewState: ViewState) {
        viewStates.postValue(viewState)
    }

    override fun sendEvent(viewEvent: ViewEvent) {
        viewEvents.enqueue(viewEvent)
    }

    fun sendEventAsync(viewEvent: ViewEvent) {
        viewEvents.enqueueAsync(viewEvent)
    }
}
