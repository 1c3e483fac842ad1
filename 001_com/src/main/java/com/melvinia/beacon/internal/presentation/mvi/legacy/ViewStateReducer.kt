package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.annotation.UiThread
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData

/**
 * Reduces a [ViewAction] in a specific [ViewState]
 */
internal interface ViewStateReducer : EventEmitter, LifecycleObserver {

    val stateLiveData: LiveData<ViewState>

    /**
     * Also returned by getCurrentState while no state has been set.
     */
    val defaultState: ViewState

    /**
     * Reduce a [ViewAction] in a specific state
     *
     * @param action The [ViewAction] that will be acted upon
     * @param viewState the view state for the reduction, this should always be the current state
     */
    fun reduce(action: ViewAction, viewState: ViewState)

    /**
     * Sets the [ViewState]
     */
    @UiThread
    fun setState(viewState: ViewState)

    /**
     * Calls setState directly, not a posted update, so it needs the UI thread too.
     */
    fun ViewState.postState() = setState(this)
}
