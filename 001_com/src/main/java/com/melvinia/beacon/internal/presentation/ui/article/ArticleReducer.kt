package com.melvinia.beacon.internal.presentation.ui.article

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.domain.usecase.article.GetArticleDetailsUseCase
import com.melvinia.beacon.core.domain.usecase.article.RateArticleUseCase
import com.melvinia.beacon.core.domain.usecase.article.RateArticleUseCase.Rate
import com.melvinia.beacon.internal.presentation.ui.home.contract.ArticleAction
import com.melvinia.beacon.internal.presentation.ui.home.contract.ArticleViewState
import com.melvinia.beacon.internal.presentation.common.CustomTabsLauncher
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
  private val getArticleDetailsUseCase: GetArticleDetailsUseCase,
  private val rateArticleUseCase: RateArticleUseCase,
  private val externalLinkHandler: CustomTabsLauncher,
  beaconDataStore: BeaconDatastore,
  private val articleMemoryCache: ArticleMemoryCache = ArticleMemoryCache(),
  private val uiContext: CoroutineContext = Dispatchers.Main,
  private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

  private val coroutineErrorHandler = ArticleErrorHandler(reducer = this)
  /**
   * Uncaught failures in coroutines launched here go to ArticleErrorHandler.
   */
  private val scope = GlobalScope + coroutineErrorHandler

  init {
    postStateAsync(
      ArticleViewState(
        isMessagingDisabled = !(beaconDataStore.messagingEnabled && beaconDataStore.overrideMessagingEnabled)
      )
    )
  }

  /**
   * Null when the current state is not an ArticleViewState; then setItems does nothing.
   */
  private val currentViewState get() = currentState as? ArticleViewState

  private val currentItems get() = currentViewState?.items ?: emptyList()

  private val lastItem get() = currentItems.lastOrNull()

  private val lastContent get() = lastItem as? ArticleItem.Content

  override fun reduce(action: ViewAction, previousState: ViewState) {
    when (action) {
      is ArticleAction.LoadArticle -> loadArticle(action.articleId)
      is ArticleAction.LinkClicked -> handleLinkClick(action.url, action.links)
      is ArticleAction.Back -> goBack()
      is ArticleAction.Refresh -> reload()
      is ArticleAction.RateUp -> rateUp(action.articleId)
      is ArticleAction.RateDown -> rateDown(action.articleId)
      is ArticleAction.ShowAnswers -> setState(ArticleNavigationState.ShowHomeTab(HomeTab.ANSWER))
      is ArticleAction.ShowAsk -> setState(ArticleNavigationState.ShowHomeTab(HomeTab.ASK))
      else -> setState(ViewState.HiddenState)
    }
  }

  private fun handleLinkClick(url: String, links: Map<String, String>?) {
    // A URL found in links opens that article here; any other URL opens externally.
    val articleId = links?.get(url)
    if (articleId != null) {
      loadArticle(articleId)
    } else {
      externalLinkHandler.launchUrl(url)
    }
  }

  private fun loadArticle(
    articleId: String,
    forceRefresh: Boolean = false,
    showLoading: Boolean = true
  ) {
    scope.launch(uiContext) {
      // forceRefresh always skips the cache and fetches again.
      val cachedContent = if (!forceRefresh) articleMemoryCache.getContent(articleId) else null
      if (cachedContent != null) {
        // A cache hit is copied into the list and evicted, so the cache does not also hold it
        // while it is shown.
        val items = currentItems.updateItems(cachedContent.copy(), removeFromCache = true)
        setItems(items)
      } else {
        if (showLoading) {
          val current = currentItems.updateItems(ArticleItem.Loading(articleId))
          setItems(current)
        }

        val items = withContext(ioContext) {
          val content = when (val result = getArticleDetailsUseCase.execute(articleId)) {
            is GetArticleDetailsUseCase.Result.Success ->
              ArticleItem.Content(result.articleId)

            is GetArticleDetailsUseCase.Result.NotFound -> ArticleItem.Unavailable(articleId)
            is GetArticleDetailsUseCase.Result.Error -> ArticleItem.Error(articleId)
          }
          // Reads currentItems after the fetch returns, so the list includes any changes made
          // while it ran.
          currentItems.updateItems(content)
        }
        setItems(items)
      }
    }
  }

  private fun goBack() {
    currentItems
      .popArticle { setState(ArticleNavigationState.Dismissed) }
      .run(::setItems)
  }

  private fun reload() {
    // Reload reuses the last item's id and does nothing when the list is empty.
    val articleId = lastItem?.articleId ?: return
    loadArticle(articleId, forceRefresh = true)
  }

  private fun rateUp(articleId: String) {
    rate(Rate.Up(articleId))
  }

  private fun rateDown(articleId: String) {
    rate(Rate.Down(articleId))
  }

  private fun updateStatus(status: ArticleItem.Content.Status) {
    // Does nothing unless the last item is Content.
    lastContent?.let {
      val items = currentItems.updateItems(it.copy(status = status))
      setItems(items)
    }
  }

  private fun rate(action: Rate) {
    scope.launch(uiContext) {
      updateStatus(ArticleItem.Content.Status(isLoading = true))

      val result = withContext(ioContext) {
        rateArticleUseCase.execute(action)
      }

      val success = result is RateArticleUseCase.Result.Success
      updateStatus(
        ArticleItem.Content.Status(
          isLoading = false,
          showRateButtons = !success,
          isRatedDown = action is Rate.Down
        )
      )
      if (success) {
        // The refresh after a successful rating shows no loading item, so the article stays on
        // screen.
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
      articleMemoryCache.evict(itemId)
    } else {
      articleMemoryCache.put(item)
    }
    return toMutableList()
      .apply {
        val last = lastOrNull()
        // The same id replaces the last item, so Loading(B) becomes Content(B). Given [A, B],
        // Content(B) keeps [A, B] and Content(C) gives [A, B, C].
        if (itemId == last?.articleId) {
          this[lastIndex] = item
        } else {
          add(item)
        }
      }.let {
        // When the cache does not hold the new content after the put, the list is rebuilt from
        // cache entries and any item without one is dropped.
        if (!removeFromCache &&
          item is ArticleItem.Content &&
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
        // onEmpty also runs when the list was already empty before the pop.
        if (isNotEmpty()) {
          val item = removeAt(lastIndex)
          articleMemoryCache.remove(item.articleId)
        }
      }.apply {
        if (isEmpty()) {
          onEmpty()
        }
      }

  private fun setItems(items: List<ArticleItem>) {
    currentViewState?.let {
      setState(it.copy(items = items))
    }
  }
}
