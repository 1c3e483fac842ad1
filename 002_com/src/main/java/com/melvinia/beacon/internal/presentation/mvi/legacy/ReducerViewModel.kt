/*
 * Wraps a ViewStateReducer as a view model. It mirrors the reducer's state and event streams into
 * its own MediatorLiveData, passes each dispatched action to the reducer together with the last
 * mirrored state, and adds the reducer as an observer of a lifecycle. reduce returns nothing, so
 * results arrive only through the mirrored streams.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import com.melvinia.common.lifecycle.Event
import mvi.BaseViewModel
import mvi.ConversationEvent
import mvi.ViewAction

internal class ReducerViewModel(private val reducer: ViewStateReducer) : BaseViewModel() {

    private val viewStateLiveData: MediatorLiveData<ViewState> = MediatorLiveData()
    private val eventLiveData: MediatorLiveData<Event<ConversationEvent>> = MediatorLiveData()

    init {
        // Seeding the state means the `!!` in dispatch cannot fail before the reducer emits, and
        // the first observer receives the initial state.
        viewStateLiveData.value = reducer.initialViewState()

        val dataSource = reducer.subscribeToViewStates()
        // MediatorLiveData forwards a source only while it has an active observer.
        viewStateLiveData.addSource(dataSource) { viewState ->
            if (viewState is ViewState.Error && viewState.isFatal) {
                // Fatal error states are never forwarded. They are rethrown as exceptions from
                // inside the LiveData callback instead.
                throw viewState.toException()
            }
            viewStateLiveData.value = viewState
        }
        val eventSource = reducer.subscribeToEvents().event
        eventLiveData.addSource(eventSource) { eventLiveData.value = it }
    }

    override fun getEventLiveData(): MediatorLiveData<Event<ConversationEvent>> = eventLiveData

    override fun getViewStateLiveData(): MediatorLiveData<ViewState> = viewStateLiveData

    override fun dispatch(action: ViewAction) {
        // Uses the mirrored value, which can lag behind the reducer's own stream while this
        // mediator has no active observer.
        reducer.reduce(action, viewStateLiveData.value!!)
    }

    override fun observeLifecycle(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(reducer)
    }
}
