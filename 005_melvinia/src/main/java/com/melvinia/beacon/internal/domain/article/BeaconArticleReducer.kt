/*
 * Turns article actions into view states. An article id is fetched on the IO context, recorded on
 * the timeline and posted as an article, or as a load error if anything throws. A link whose URL
 * maps to an article id takes that same path; any other link is posted as an external link. States
 * and events leave through two LiveData streams that callers get from the subscribe methods.
 */
package com.melvinia.beacon.internal.domain.article

import android.arch.lifecycle.MutableLiveData
import com.melvinia.beacon.internal.data.InternalRepository
import com.melvinia.beacon.internal.domain.activity.TimelineTracker
import com.melvinia.beacon.internal.model.TimelineEvent
import com.melvinia.beacon.internal.store.ArticleAction
import com.melvinia.beacon.internal.store.ArticleViewState
import com.melvinia.beacon.internal.store.BeaconAction
import com.melvinia.beacon.internal.store.BeaconEvent
import com.melvinia.beacon.internal.store.BeaconViewState
import com.melvinia.beacon.internal.store.BeaconViewStateReducer
import com.melvinia.beacon.internal.store.SingleLiveEvent
import kotlin.coroutines.experimental.CoroutineContext
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

internal class BeaconArticleReducer(
    private val repository: InternalRepository,
    private val tracker: TimelineTracker,
    private val uiContext: CoroutineContext = UI,
    private val ioContext: CoroutineContext = CommonPool
) : BeaconViewStateReducer {

    /**
     * postValue lets any thread set the state, and observers receive it on the main thread.
     */
    private val stateStream = MutableLiveData<BeaconViewState>()
    private val eventStream = SingleLiveEvent<BeaconEvent>()

    override fun subscribeToViewStates(): MutableLiveData<BeaconViewState> = stateStream

    override fun subscribeToEvents(): SingleLiveEvent<BeaconEvent> = eventStream

    override fun pushState(viewState: BeaconViewState) {
        stateStream.postValue(viewState)
    }

    override fun pushEvent(viewState: BeaconEvent) {
        eventStream.postValue(viewState)
    }

    /**
     * previousState is not read; any action other than the two article actions resets the view to
     * Empty.
     */
    override fun reduce(action: BeaconAction, previousState: BeaconViewState) = when (action) {
        is ArticleAction.OpenArticle -> openArticle(action)
        is ArticleAction.OpenArticleLink -> openArticleLink(action)
        else -> pushState(BeaconViewState.Empty)
    }

    private fun openArticle(action: ArticleAction.OpenArticle) {
        // Loading is pushed from the UI context before the fetch, and only the repository call
        // runs on ioContext.
        launch(uiContext) {
            try {
                pushState(BeaconViewState.Loading)

                val article = async(ioContext) {
                    repository.getArticleById(action.articleId)
                }.await()

                tracker.record(TimelineEvent.ArticleViewed(name = article.name))

                pushState(ArticleViewState.Article(article))
            } catch (t: Throwable) {
                pushState(ArticleViewState.ArticleLoadError(t))
            }
        }
    }

    private fun openArticleLink(action: ArticleAction.OpenArticleLink) {
        // A null map counts as no match: url "a" with map {a=7} opens article 7, while a null map
        // or one without "a" gives ExternalLink.
        val hasAssociatedArticle = action.linkedArticleIds?.let { it.containsKey(action.url) } ?: false

        if (hasAssociatedArticle) {
            action.linkedArticleIds?.get(action.url)?.let { articleId ->
                openArticle(ArticleAction.OpenArticle(articleId))
            }
        } else {
            pushState(ArticleViewState.ExternalLink(action.url))
        }
    }

}
