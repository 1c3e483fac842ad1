/*
 * Keeps a back stack of article items for the article screen and turns each user action into a new
 * list of items in the view state. Loads run in a coroutine on the UI context and fetch on the IO
 * context. Each new item is stored in the memory cache, so an article opened again can be shown
 * without a fetch. Going back pops the last item, and rating an article updates its feedback
 * status and then reloads it quietly. Every change to the list goes through updateItems and then
 * setItems, which copies the current view state.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.article.usecase.GetArticleDetails
import com.melvinia.beacon.article.usecase.SubmitArticleFeedback
import com.melvinia.beacon.article.usecase.SubmitArticleFeedback.Rating as Rate
import com.melvinia.beacon.internal.core.event.ArticleAction
import com.melvinia.beacon.internal.core.event.ArticleViewState
import com.melvinia.beacon.internal.presentation.common.CustomTabLauncher
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.home.HomeTab
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal class ArticleReducer(
  private val getArticleDetailsUseCase: GetArticleDetails,
  private val rateArticleUseCase: SubmitArticleFeedback,
  private val externalLinkHandler: CustomTabLauncher,
  beaconDataStore: BeaconDatastore,
  private val articleMemoryCache: ArticleMemoryCache = ArticleMemoryCache(),
  private val uiContext: CoroutineContext = Dispatchers.Main,
  private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

  /**
   * Exceptions thrown in coroutines started from this scope are passed to this handler, which is
   * given the reducer itself.
   */
  private val coroutineErrorHandler = ArticleErrorHandler(reducer = this)
  private val scope = GlobalScope + coroutineErrorHandler

  init {
    // Docs-only unless both flags are true; for example, messagingEnabled true with
    // overrideMessagingEnabled false still gives isDocsOnly = true.
    postViewState(
      ArticleViewState(
        isDocsOnly = !(beaconDataStore.messagingEnabled && beaconDataStore.overrideMessagingEnabled)
      )
    )
  }

  /**
   * Null when the state is not an ArticleViewState; then the item list reads as empty and setItems
   * changes nothing.
   */
  private val currentViewState get() = currentState as? ArticleViewState

  private val currentItems get() = currentViewState?.articles ?: emptyList()

  private val lastItem get() = currentItems.lastOrNull()

  private val lastContent get() = lastItem as? ArticleItem.Success

  override fun dispatchAction(action: ViewAction, currentState: ViewState) {
    // Retry and Refresh both reload the last article, and any other action resets the state to
    // Empty.
    when (action) {
      is ArticleAction.OpenArticle -> loadArticle(action.articleId)
      is ArticleAction.OpenArticleLink -> handleLinkClick(action.url, action.linkedArticleUrls)
      is ArticleAction.Dismiss -> goBack()
      is ArticleAction.Retry, ArticleAction.Refresh -> reload()
      is ArticleAction.SendPositiveRating -> rateUp(action.articleId)
      is ArticleAction.SendNegativeRating -> rateDown(action.articleId)
      is ArticleAction.ShowAnswers -> sendViewEvent(CloseScreenAction.CloseScreenWithRatingResult(HomeTab.ANSWER))
      is ArticleAction.ShowAsk -> sendViewEvent(CloseScreenAction.CloseScreenWithRatingResult(HomeTab.ASK))
      else -> setViewState(ViewState.Empty)
    }
  }

  private fun handleLinkClick(url: String, links: Map<String, String>?) {
    // A URL found in the map opens that article in-app on top of the stack; a null map or an
    // unknown URL opens the link externally.
    val articleId = links?.get(url)
    if (articleId != null) {
      loadArticle(articleId)
    } else {
      externalLinkHandler.openLink(url)
    }
  }

  private fun loadArticle(
    articleId: String,
    forceRefresh: Boolean = false,
    showLoading: Boolean = true
  ) {
    scope.launch(uiContext) {
      // A forced refresh skips the cache, so reload and rating always fetch again.
      val cachedContent = if (!forceRefresh) articleMemoryCache.getContent(articleId) else null
      if (cachedContent != null) {
        // A copy of the cached item is shown and its id is evicted from the cache.
        val items = currentItems.updateItems(cachedContent.copy(), removeFromCache = true)
        setItems(items)
      } else {
        if (showLoading) {
          val current = currentItems.updateItems(ArticleItem.Loading(articleId))
          setItems(current)
        }

        val content = withContext(ioContext) {
          when (val result = getArticleDetailsUseCase.getArticleDetails(articleId)) {
            is GetArticleDetails.ArticleDetailsResult.Success ->
              ArticleItem.Success(result.articleDetailsApi)

            is GetArticleDetails.ArticleDetailsResult.NotFound -> ArticleItem.NotFound(articleId)
            is GetArticleDetails.ArticleDetailsResult.Error -> ArticleItem.LoadingError(articleId)
          }
        }
        // currentItems is read again after the fetch, so the result replaces a Loading item with
        // the same id, or is appended if the last item has changed meanwhile.
        setItems(currentItems.updateItems(content))
      }
    }
  }

  private fun goBack() {
    // After the last item is popped, an empty list sends CloseScreen, and the list is set in
    // either case.
    currentItems
      .popArticle { sendViewEvent(CloseScreenAction.CloseScreen) }
      .run(::setItems)
  }

  private fun reload() {
    // Does nothing when there are no items.
    val articleId = lastItem?.articleId ?: return
    loadArticle(articleId, forceRefresh = true)
  }

  private fun rateUp(articleId: String) {
    rate(Rate.Positive(articleId))
  }

  private fun rateDown(articleId: String) {
    rate(Rate.Negative(articleId))
  }

  private fun updateStatus(status: ArticleItem.Success.ArticleFeedbackInfoUiState) {
    // Does nothing unless the last item is Success.
    lastContent?.let {
      // The status goes to whichever Success item is last, which can differ from the rated article
      // id.
      val items = currentItems.updateItems(it.copy(feedbackInfo = status))
      setItems(items)
    }
  }

  private fun rate(action: Rate) {
    scope.launch(uiContext) {
      updateStatus(ArticleItem.Success.ArticleFeedbackInfoUiState(isSendingFeedback = true))

      val result = withContext(ioContext) {
        rateArticleUseCase.submitFeedback(action)
      }

      val success = result is SubmitArticleFeedback.SubmitResult.Success
      updateStatus(
        ArticleItem.Success.ArticleFeedbackInfoUiState(
          isSendingFeedback = false,
          hasLeftFeedBack = success,
          errorSendingFeedback = !success
        )
      )
      if (success) {
        // With the loading placeholder off, the fetched Success replaces the rated item in place.
        loadArticle(action.articleId, forceRefresh = true, showLoading = false)
      }
    }
  }

  // Replaces the last item when it has the same article id, otherwise appends the item.
  private fun List<ArticleItem>.updateItems(
    item: ArticleItem,
    removeFromCache: Boolean = false
  ): List<ArticleItem> {
    val itemId = item.articleId
    if (removeFromCache) {
      // Cached content being shown is evicted; any other item is stored.
      articleMemoryCache.evict(itemId)
    } else {
      articleMemoryCache.put(item)
    }
    return toMutableList()
      .apply {
        val last = lastOrNull()
        // The same id replaces the last item, so Loading(B) becomes Success(B). Given [A, B],
        // Success(B) keeps [A, B] and Success(C) gives [A, B, C].
        if (itemId == last?.articleId) {
          this[lastIndex] = item
        } else {
          add(item)
        }
      }.let {
        // When a new Success is not in the cache after the put, the list is rebuilt from what the
        // cache returns for each id, and ids with no cache entry are dropped.
        if (!removeFromCache &&
          item is ArticleItem.Success &&
          articleMemoryCache.contains(itemId).not()
        ) {
          it.mapNotNull { cachedItem ->
            articleMemoryCache[cachedItem.articleId]
          }
        } else {
          it
        }
      }
  }

  private fun List<ArticleItem>.popArticle(onEmpty: () -> Unit): List<ArticleItem> =
    toMutableList()
      .apply {
        // The removed article is also removed from the cache.
        if (isNotEmpty()) {
          val item = removeAt(lastIndex)
          articleMemoryCache.remove(item.articleId)
        }
      }.apply {
        // onEmpty also runs when the list was already empty.
        if (isEmpty()) {
          onEmpty()
        }
      }

  private fun setItems(items: List<ArticleItem>) {
    currentViewState?.let {
      // Only the article list changes; the other fields, such as isDocsOnly, are kept.
      setViewState(it.copy(articles = items))
    }
  }
}
