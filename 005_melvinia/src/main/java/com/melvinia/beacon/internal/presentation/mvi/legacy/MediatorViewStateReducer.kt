/*
 * Wraps a ViewStateReducer as a LegacyViewModel. The reducer's state and event LiveData are
 * mirrored into MediatorLiveData, actions are passed back to the reducer with the latest mirrored
 * state, and observe registers the reducer for lifecycle callbacks.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.annotation.CallSuper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import com.melvinia.beacon.internal.core.event.Event

class MediatorViewStateReducer(
  private val reducer: ViewStateReducer,
) : LegacyViewModel() {

  private val viewStates = MediatorLiveData<ViewState>()
  private val viewEvents = MediatorLiveData<Event<LegacyEvent>>()

  override fun getState(): MediatorLiveData<ViewState> = viewStates
  override fun getEvents(): MediatorLiveData<Event<LegacyEvent>> = viewEvents

  init {
    // Seeded before the sources are added, so a state exists before the reducer emits anything.
    viewStates.value = reducer.initialState

    viewStates.addSource(reducer.viewState) {
      if (it is ViewState.ViewStateError && it.isSdkInitException) {
        // Rethrow SDK initialization errors instead of exposing them as a state
        throw it.exception
      }
      viewStates.value = it
    }
    viewEvents.addSource(reducer.viewEvents.liveData) {
      viewEvents.value = it
    }
  }

  override fun dispatch(action: ViewAction) {
    // The current state comes from this wrapper's own state, asserted non-null, not from the
    // reducer.
    reducer.dispatchAction(action, currentState = state.value!!)
  }

  @CallSuper
  override fun observe(lifecycleOwner: LifecycleOwner) {
    lifecycleOwner.lifecycle.addObserver(reducer)
  }
}
