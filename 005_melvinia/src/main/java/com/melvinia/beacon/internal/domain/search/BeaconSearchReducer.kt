/*
 * Turns search actions into view states. reduce starts a coroutine on the UI context for each
 * action. That coroutine posts a loading state, runs the repository query on the IO context and
 * then posts the results or an error to a LiveData stream. A separate single-shot event stream is
 * exposed, but reduce never writes to it.
 */
package com.melvinia.beacon.internal.domain.search

import android.arch.lifecycle.MutableLiveData
import com.melvinia.beacon.internal.data.InternalRepository
import com.melvinia.beacon.internal.domain.activity.TimelineTracker
import com.melvinia.beacon.internal.model.TimelineEvent
import com.melvinia.beacon.internal.store.BeaconAction
import com.melvinia.beacon.internal.store.BeaconEvent
import com.melvinia.beacon.internal.store.BeaconViewState
import com.melvinia.beacon.internal.store.BeaconViewStateReducer
import com.melvinia.beacon.internal.store.SearchAction
import com.melvinia.beacon.internal.store.SearchViewState
import com.melvinia.beacon.internal.store.SingleLiveEvent
import kotlin.coroutines.experimental.CoroutineContext
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

/**
 * The contexts default to the main-thread UI dispatcher and CommonPool.
 */
internal class BeaconSearchReducer(
    private val repository: InternalRepository,
    private val tracker: TimelineTracker,
    private val uiContext: CoroutineContext = UI,
    private val ioContext: CoroutineContext = CommonPool
) : BeaconViewStateReducer {

    private val stateStream = MutableLiveData<BeaconViewState>()
    private val eventStream = SingleLiveEvent<BeaconEvent>()

    override fun subscribeToViewStates() = stateStream

    override fun subscribeToEvents() = eventStream

    /**
     * postValue hands the value to the main thread, so both push methods can be called from any
     * thread.
     */
    override fun pushState(viewState: BeaconViewState) {
        stateStream.postValue(viewState)
    }

    override fun pushEvent(viewState: BeaconEvent) {
        eventStream.postValue(viewState)
    }

    /**
     * Any action other than the two search actions posts no state.
     */
    override fun reduce(action: BeaconAction, previousState: BeaconViewState) {
        when (action) {
            is SearchAction.DoInitialSearch -> initialSearch(action.query)
            is SearchAction.DoSearch -> search(action.query, action.page)
        }
    }

    private fun initialSearch(query: String) {
        launch(uiContext) {
            try {
                pushState(BeaconViewState.Loading)
                // An initial search always asks for page 1. await suspends the coroutine without
                // blocking the UI thread.
                val searchResult = async(ioContext) { repository.searchForArticles(query, 1) }.await()
                // This call runs on uiContext, not ioContext. A failure here or in the search
                // falls into the generic Error state.
                val beaconConfig = repository.getBeaconConfig()

                // The search goes into the timeline only after both repository calls succeed.
                tracker.record(TimelineEvent.Search(query = query))

                pushState(SearchViewState.Articles(searchResult.items, searchResult.paging.isLastPage(), beaconConfig))
            } catch (e: Exception) {
                pushState(BeaconViewState.Error(e))
            }
        }
    }

    private fun search(query: String, page: Int) {
        launch(uiContext) {
            try {
                pushState(SearchViewState.LoadingMoreArticles)
                val searchResult = async(ioContext) { repository.searchForArticles(query, page) }.await()
                pushState(SearchViewState.MoreArticles(searchResult.items, searchResult.paging.isLastPage()))
            } catch (e: Exception) {
                // Page loads fail with MoreArticlesError instead of the generic Error used by the
                // initial search.
                pushState(SearchViewState.MoreArticlesError(e))
            }
        }
    }
}
