/*
 * Contract for reducing an action plus the previous state into new states, published as LiveData,
 * with one-shot events on a separate stream.
 */
package com.melvinia.beacon.internal.store

import android.arch.lifecycle.LiveData

internal interface BeaconViewStateReducer {
    fun subscribeToEvents(): SingleLiveEvent<BeaconEvent>
    fun subscribeToViewStates(): LiveData<BeaconViewState>
    fun pushState(viewState: BeaconViewState)
    fun pushEvent(viewState: BeaconEvent)
    fun reduce(action: BeaconAction, previousState: BeaconViewState)
}
