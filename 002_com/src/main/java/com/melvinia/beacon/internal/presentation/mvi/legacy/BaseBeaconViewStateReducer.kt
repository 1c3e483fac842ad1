/*
 * Keeps a reducer's view states in a MutableLiveData and its one-shot events in a SingleLiveEvent,
 * and exposes both as streams for a view model to observe. Callers update them either on the main
 * thread (set/dispatch) or from any thread (post). Until a state has been stored, the current
 * state reads as the initial state.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.common.lifecycle.SingleLiveEvent
import mvi.ConversationEvent

internal abstract class BaseBeaconViewStateReducer :
    ViewStateReducer,
    DefaultLifecycleObserver {

    override fun initialViewState(): ViewState = ViewState.Initial
    open val viewStates: MutableLiveData<ViewState> = MutableLiveData()
    private val viewEvents: SingleLiveEvent<ConversationEvent> = SingleLiveEvent()

    override fun subscribeToEvents(): SingleLiveEvent<ConversationEvent> = viewEvents

    /**
     * Until a value has been set or delivered, this returns initialViewState(), which is
     * ViewState.Initial unless a subclass overrides it.
     */
    open val currentViewState: ViewState get() = viewStates.value ?: initialViewState()

    override fun setViewState(viewState: ViewState) {
        viewStates.value = viewState
    }

    /**
     * Can be called off the main thread. The value reaches observers later on the main thread, and
     * if several posts happen before that, only the last one is delivered.
     */
    open fun postViewState(viewState: ViewState) {
        viewStates.postValue(viewState)
    }

    override fun dispatchEvent(event: ConversationEvent) {
        viewEvents.value = event
    }

    open fun postEvent(event: ConversationEvent) {
        viewEvents.postValue(event)
    }

    override fun subscribeToViewStates(): LiveData<ViewState> = viewStates
}
