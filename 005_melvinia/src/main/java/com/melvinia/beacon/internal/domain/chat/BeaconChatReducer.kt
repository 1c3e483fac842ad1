/*
 * Turns chat actions into view states for observers. Each call to reduce starts a coroutine on the
 * UI dispatcher. The initial action loads avatars from the repository, and any other action yields
 * the Empty state. Every result goes out through postValue on the state stream. The event stream
 * is only handed out and pushed to here.
 */
package com.melvinia.beacon.internal.domain.chat

import android.arch.lifecycle.MutableLiveData

import com.melvinia.beacon.internal.data.InternalRepository
import com.melvinia.beacon.internal.store.BeaconAction
import com.melvinia.beacon.internal.store.BeaconEvent
import com.melvinia.beacon.internal.store.BeaconViewState
import com.melvinia.beacon.internal.store.BeaconViewStateReducer
import com.melvinia.beacon.internal.store.SendChatAction
import com.melvinia.beacon.internal.store.SendChatViewState
import com.melvinia.beacon.internal.store.SingleLiveEvent

import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.android.UI

internal class BeaconChatReducer(
    private val repository: InternalRepository
) :
    BeaconViewStateReducer {

    private val stateStream = MutableLiveData<BeaconViewState>()
    private val eventStream = SingleLiveEvent<BeaconEvent>()

    override fun subscribeToViewStates(): MutableLiveData<BeaconViewState> {
        return stateStream
    }

    override fun subscribeToEvents(): SingleLiveEvent<BeaconEvent> {
        return eventStream
    }

    override fun pushState(viewState: BeaconViewState) {
        // postValue hands the value to the main thread, so if two states are posted before it
        // runs, observers see only the later one.
        stateStream.postValue(viewState)
    }

    override fun pushEvent(viewState: BeaconEvent) {
        eventStream.postValue(viewState)
    }

    override fun reduce(action: BeaconAction, previousState: BeaconViewState) {
        // reduce returns at once and the work finishes later inside the coroutine, so the state
        // arrives after the caller continues.
        launch(UI) {
            when (action) {
                is SendChatAction.InitialAction -> getAvatars()
                else -> pushState(BeaconViewState.Empty)
            }
        }
    }

    /**
     * An empty list becomes NoAvatars and a non-empty one becomes Agents carrying that list.
     */
    private suspend fun getAvatars() {
        try {
            val avatars = repository.getAvatars()
            if (avatars.isEmpty()) {
                pushState(SendChatViewState.NoAvatars)
            } else {
                pushState(SendChatViewState.Agents(avatars))
            }
        } catch (t: Throwable) {
            pushState(BeaconViewState.Error(t))
        }
    }
}
