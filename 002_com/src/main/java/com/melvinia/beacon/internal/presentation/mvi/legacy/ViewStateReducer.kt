/*
 * Contract for an MVI reducer. It takes actions along with the current state and publishes results
 * as new states through setViewState and as events, while also observing a lifecycle.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import mvi.ViewAction

internal interface ViewStateReducer : ViewEventSource, LifecycleObserver {

    fun reduce(
        action: ViewAction,
        currentState: ViewState
    )

    fun initialViewState(): ViewState

    fun subscribeToViewStates(): LiveData<ViewState>

    fun setViewState(viewState: ViewState)

    // Makes this state the current view state.
    fun ViewState.setState() {
        setViewState(this)
    }

}
