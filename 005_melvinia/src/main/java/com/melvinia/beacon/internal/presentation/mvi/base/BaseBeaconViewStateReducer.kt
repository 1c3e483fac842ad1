/*
 * Base reducer that owns a LiveData of ViewState and an EventQueue of ViewEvent, exposing both to
 * observers while subclasses push states and events through the helpers.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData

internal abstract class BaseBeaconViewStateReducer : ViewStateReducer,
    LifecycleObserver {

    private val viewStateLiveData = MutableLiveData<ViewState>()
    private val viewEventQueue = EventQueue<ViewEvent>()

    override val viewState: MutableLiveData<ViewState>
        get() = viewStateLiveData

    override val viewEvents: EventQueue<ViewEvent>
        get() = viewEventQueue

    override val defaultViewState: ViewState
        get() = ViewState.Default

    /**
     * Returns defaultViewState until the first value is set.
     */
    val currentViewState: ViewState
        get() = viewStateLiveData.value ?: defaultViewState

    /**
     * LiveData.setValue applies at once but must run on the main thread.
     */
    fun setViewState(viewState: ViewState) {
        viewStateLiveData.value = viewState
    }

    /**
     * postValue may run on any thread and applies later, so currentViewState can still return the
     * old state until then.
     */
    fun postViewState(viewState: ViewState) {
        viewStateLiveData.postValue(viewState)
    }

    fun dispatchViewEvent(viewEvent: ViewEvent) {
        viewEventQueue.dispatch(viewEvent)
    }

    fun queueViewEvent(viewEvent: ViewEvent) {
        viewEventQueue.enqueue(viewEvent)
    }
}
