package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.internal.core.event.EventLiveData

/**
 * All the boilerplate for managing [ViewState] and returning a live-data for it is here
 * and new implementations simply have to handle the [dispatchAction] for new action implementing the [ViewAction].
 */
abstract class BaseBeaconViewStateReducer : ViewStateReducer, DefaultLifecycleObserver {

  val mutableViewState = MutableLiveData<ViewState>()

  override val initialState: ViewState = ViewState.Idle

  override val viewEvents: EventLiveData<LegacyEvent> = EventLiveData()

  /**
   * Falls back to initialState until a value is set, or until a posted value has been delivered.
   */
  val currentState: ViewState
    get() = mutableViewState.value ?: initialState

  override val viewState: LiveData<ViewState> get() = mutableViewState

  /**
   * LiveData requires this assignment on the main thread; background callers use postViewState.
   */
  override fun setViewState(viewState: ViewState) {
    mutableViewState.value = viewState
  }

  /**
   * Delivered later on the main thread, so currentState still returns the old value right after
   * this call.
   */
  fun postViewState(viewState: ViewState) {
    mutableViewState.postValue(viewState)
  }

  override fun sendViewEvent(viewEvent: LegacyEvent) {
    viewEvents.setEvent(viewEvent)
  }

  fun postViewEvent(viewEvent: LegacyEvent) {
    viewEvents.postEvent(viewEvent)
  }
}
