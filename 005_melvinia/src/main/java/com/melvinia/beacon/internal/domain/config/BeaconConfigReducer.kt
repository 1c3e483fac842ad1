/*
 * Loads the beacon configuration. reduce first writes a signature into the datastore and then runs
 * the use case. The secure action supplies that signature, and the plain action writes an empty
 * string. The use case runs on the IO context while a coroutine on the UI context waits for it,
 * then its result is posted to the state stream.
 */
package com.melvinia.beacon.internal.domain.config

import android.arch.lifecycle.MutableLiveData

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.store.BeaconAction
import com.melvinia.beacon.internal.store.BeaconEvent
import com.melvinia.beacon.internal.store.BeaconViewState
import com.melvinia.beacon.internal.store.BeaconViewStateReducer
import com.melvinia.beacon.internal.store.ConfigAction
import com.melvinia.beacon.internal.store.SingleLiveEvent

import kotlin.coroutines.experimental.CoroutineContext

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.android.UI

/**
 * The two contexts decide where the waiting coroutine and the use case run. They default to the UI
 * dispatcher and CommonPool.
 */
internal class BeaconConfigReducer(
    private val useCase: GetBeaconConfigUseCase,
    private val datastore: BeaconDatastore,
    private val uiContext: CoroutineContext = UI,
    private val ioContext: CoroutineContext = CommonPool
) : BeaconViewStateReducer {

    private val stateStream = MutableLiveData<BeaconViewState>()
    private val eventStream = SingleLiveEvent<BeaconEvent>()

    override fun subscribeToViewStates(): MutableLiveData<BeaconViewState> {
        return stateStream
    }

    override fun subscribeToEvents(): SingleLiveEvent<BeaconEvent> {
        return eventStream
    }

    override fun pushState(viewState: BeaconViewState) {
        stateStream.postValue(viewState)
    }

    override fun pushEvent(viewState: BeaconEvent) {
        eventStream.postValue(viewState)
    }

    override fun reduce(action: BeaconAction, previousState: BeaconViewState) {
        // There is no else branch, so any other action changes nothing and pushes no state.
        when (action) {
            is ConfigAction.GetBeacon -> {
                storeSignature("")
                loadBeacon()
            }
            is ConfigAction.GetSecureBeacon -> {
                storeSignature(action.signature)
                loadBeacon()
            }
        }
    }

    private fun storeSignature(signature: String) {
        // This write happens on the caller's thread before loadBeacon launches, so the signature
        // is stored before the use case starts.
        datastore.signature = signature
    }

    private fun loadBeacon() {
        launch(uiContext) {
            // await suspends the UI coroutine until the use case returns. Its result is already a
            // BeaconViewState, and an exception from it is not caught here.
            val task = async(ioContext) { useCase.invoke() }.await()
            pushState(task)
        }
    }
}
