/*
 * Turns suggestion actions into view states and publishes them through LiveData streams. reduce
 * dispatches each action: a beacon request starts a coroutine on the UI context that publishes
 * Loading, runs the use case on the IO context, then publishes the state it returns. An article
 * link is published straight away as an ExternalLink state. View states go to a MutableLiveData
 * and one-off events to a SingleLiveEvent, both through postValue.
 */
package com.melvinia.beacon.internal.domain.suggestions

import android.arch.lifecycle.MutableLiveData
import com.melvinia.beacon.internal.store.BeaconAction
import com.melvinia.beacon.internal.store.BeaconEvent
import com.melvinia.beacon.internal.store.BeaconViewState
import com.melvinia.beacon.internal.store.BeaconViewStateReducer
import com.melvinia.beacon.internal.store.SingleLiveEvent
import com.melvinia.beacon.internal.store.SuggestionsAction
import com.melvinia.beacon.internal.store.SuggestionsViewState
import kotlin.coroutines.experimental.CoroutineContext
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

class BeaconSuggestionsReducer(private val useCase: GetSuggestionsUseCase,
                               private val uiContext: CoroutineContext = UI,
                               private val ioContext: CoroutineContext = CommonPool
) : BeaconViewStateReducer {

    private val stateStream = MutableLiveData<BeaconViewState>()
    private val eventStream = SingleLiveEvent<BeaconEvent>()

    override fun subscribeToViewStates() = stateStream
    override fun subscribeToEvents() = eventStream
    /**
     * postValue hands the value to the main thread, so several posts made before it runs can
     * collapse into only the last one.
     */
    override fun pushState(viewState: BeaconViewState) = stateStream.postValue(viewState)
    override fun pushEvent(viewState: BeaconEvent) = eventStream.postValue(viewState)


    override fun reduce(action: BeaconAction, previousState: BeaconViewState) {
        // Any action other than these two does nothing, and previousState is not read.
        when (action) {
            is SuggestionsAction.GetBeacon -> loadBeacon()
            is SuggestionsAction.OpenArticleLink -> pushState(SuggestionsViewState.ExternalLink(action.url))
        }
    }

    private fun loadBeacon() {
        launch(uiContext) {
            pushState(BeaconViewState.Loading)

            val result = async(ioContext) {
                useCase.invoke()
            }

            // await suspends without blocking the UI thread; since the use case catches every
            // Throwable, Loading is always followed by a content state or an Error.
            pushState(result.await())
        }
    }
}
