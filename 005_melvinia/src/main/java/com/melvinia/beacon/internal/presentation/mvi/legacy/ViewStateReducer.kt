/*
 * Reducer contract: dispatchAction receives an action together with the caller's current state.
 * The postState extension simply calls setViewState, so it is bound to the UI thread as well.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.annotation.UiThread
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData

interface ViewStateReducer : ViewEventDispatcher, LifecycleObserver {

  val initialState: ViewState
  val viewState: LiveData<ViewState>

  @UiThread
  fun setViewState(state: ViewState)
  fun dispatchAction(action: ViewAction, currentState: ViewState)

  fun ViewState.postState() = setViewState(this)
}
