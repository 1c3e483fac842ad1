package com.melvinia.beacon.internal.presentation.ui.home

import com.melvinia.beacon.core.domain.chat.ChatEndReasons
import com.melvinia.beacon.core.domain.usecase.GetConfigUseCase
import com.melvinia.beacon.core.domain.usecase.HomeInitUseCase
import com.melvinia.beacon.core.domain.usecase.articles.SearchArticlesUseCase
import com.melvinia.beacon.form.model.AgentAvatarMapper
import com.melvinia.beacon.core.ui.contract.HomeAction
import com.melvinia.beacon.internal.presentation.ui.home.contract.HomeViewState
import com.melvinia.beacon.core.ui.home.HomeConfig
import com.melvinia.beacon.core.ui.home.HomeDestination
import com.melvinia.beacon.internal.presentation.common.CustomTabsLauncher
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.model.FocusMode
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

class HomeReducer(
    private val homeInitUseCase: HomeInitUseCase,
    private val searchArticlesUseCase: SearchArticlesUseCase,
    private val externalLinkHandler: CustomTabsLauncher,
    private val chatState: ChatEndReasons,
    private val getConfigUseCase: GetConfigUseCase,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Any exception that escapes a coroutine launched from scope becomes an error state instead of
     * crashing the app.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        postStateAsync(ViewState.ErrorState(throwable))
    }
    /**
     * GlobalScope is not tied to any lifecycle, so launched work keeps running after the screen is
     * gone.
     */
    private val scope: CoroutineScope = GlobalScope + exceptionHandler
    lateinit var homeConfig: HomeConfig

    private fun startInit(query: String) {
        // Loading is posted on the UI context before the config is fetched on the IO context. Ask
        // is rendered only if initialize reports success.
        scope.launch(uiContext) {
            postStateAsync(ViewState.LoadingState)

            withContext(ioContext) {
                val isInitialized = initialize(query)

                if (isInitialized) {
                    withContext(uiContext) {
                        updateViewState(HomeDestination.Ask)
                    }
                }
            }
        }
    }

    private fun loadArticles(query: String, page: Int) {
        scope.launch(uiContext) {
            requestArticles(query, page)

            // Search failures are caught here, so they never reach the scope's exception handler.
            try {
                val viewState = withContext(ioContext) {
                    searchArticlesUseCase.search(query, page)
                }
                updateViewState(viewState)
            } catch (exception: Exception) {
                selectArticle(query, page)
            }
        }
    }

    private fun requestArticles(query: String, page: Int) {
        val state = when {
            // Only page 1 or lower carries the query. For example, page 2 gives Search and page 1
            // gives SearchQuery(query).
            page > 1 -> HomeDestination.Search
            else -> HomeDestination.SearchQuery(query)
        }
        updateViewState(state)
    }

    private fun requestHome() {
        updateViewState(HomeDestination.Home)
    }

    private fun searchArticles(articleId: String, query: String) {
        postStateAsync(ViewState.LoadingState)
        // The whole reload runs on the IO context, and each view-state change switches back to the
        // UI context.
        scope.launch(ioContext) {
            val isInitialized = initialize(articleId)

            if (isInitialized) {
                withContext(uiContext) {
                    // The first-page destination is shown before the search result arrives.
                    requestArticles(query, 1)
                }

                val viewState = withContext(ioContext) {
                    searchArticlesUseCase.search(query)
                }
                withContext(uiContext) {
                    updateViewState(viewState)
                }
            }
        }
    }

    private fun selectArticle(articleId: String, page: Int) {
        val state = when {
            // Pages after the first give Articles, while page 1 or lower gives Article(articleId).
            page > 1 -> HomeDestination.Articles
            else -> HomeDestination.Article(articleId)
        }
        updateViewState(state)
    }

    private fun openExternalLink(url: String) {
        externalLinkHandler.launchUrl(url)
    }

    private fun showSearchQuery(text: String) {
        sendEvent(HomeEvent.OpenArticle(text))
    }

    private fun sendEvent(event: HomeTab?) {
        // Tab selection can arrive before init finishes. In that case the screen goes idle instead
        // of reading homeConfig.
        if (::homeConfig.isInitialized) {
            event?.let { reload -> sendEvent(HomeEvent.SelectTab(reload)) }
        } else {
            postStateAsync(ViewState.IdleState)
        }
    }

    private fun updateViewState(destination: HomeDestination) {
        // homeConfig is lateinit. Reading it before initialize succeeds throws, so every
        // destination update needs a prior successful initialize.
        val state = when (val config = homeConfig) {
            is HomeConfig.Full -> config.toFullContent(destination)
            is HomeConfig.Combined -> config.toCombinedContent(destination)
            is HomeConfig.Articles -> config.toArticlesContent(destination)
        }
        setState(state)
    }

    /**
     * An articles-only config renders the article list for both Home and Ask. Any other
     * destination is passed through unchanged.
     */
    private fun HomeConfig.Articles.toArticlesContent(destination: HomeDestination) = when (destination) {
        HomeDestination.Ask, HomeDestination.Home -> HomeViewState.Body.Articles(
            articles = articles
        )
        else -> HomeViewState.Body.Destination(destination)
    }

    private fun HomeConfig.Combined.toCombinedContent(
        destination: HomeDestination
    ): HomeViewState {

        val header = HomeViewState.Header(
            hasChat = hasChat,
            title = title,
            agents = AgentAvatarMapper.map(agents)
        )

        return when {
            // Home and Ask show the same header and articles. Home forces neutral focus, while Ask
            // uses the configured focus mode.
            destination == HomeDestination.Home -> {
                HomeViewState.Content.Shown(
                    header = header,
                    body = HomeViewState.Body.Articles(
                        articles = articles
                    ),
                    focusMode = FocusMode.NEUTRAL
                )
            }
            destination == HomeDestination.Ask -> {
                HomeViewState.Content.Shown(
                    header = header,
                    body = HomeViewState.Body.Articles(
                        articles = articles
                    ),
                    focusMode = focusMode
                )
            }
            else -> {
                HomeViewState.Content.Destination(
                    header = header,
                    body = HomeViewState.Body.Destination(
                        destination = destination
                    ),
                    focusMode = focusMode
                )
            }
        }
    }

    private fun HomeConfig.Full.toFullContent(destination: HomeDestination): HomeViewState {
        return when {
            // With neither articles nor chat there is nothing to show, so the empty state is used.
            !hasArticles && !hasChat -> HomeViewState.Empty
            else -> {
                HomeViewState.Header(
                    hasChat = hasChat,
                    title = title,
                    agents = AgentAvatarMapper.map(agents)
                )
            }
        }
    }

    /**
     * Initialize Home Screen
     */
    internal suspend fun initialize(query: String): Boolean {
        // Failures never propagate from here. They are posted as a state and false is returned, so
        // callers only check the result.
        try {
            val config = getConfigUseCase.execute()
            when (config) {
                is GetConfigUseCase.ConfigResult.Success -> {
                    // An ended chat stops init before homeConfig is assigned, and the idle event
                    // is sent on the UI context.
                    if (chatState.isEnded()) {
                        withContext(uiContext) {
                            sendEvent(HomeEvent.Idle)
                        }
                        return false
                    }
                    // This is the only place homeConfig is assigned, and only on the success path.
                    homeConfig = homeInitUseCase.execute(query)
                    return true
                }
                is GetConfigUseCase.ConfigResult.Failure -> throw config.exception()
            }
        } catch (exception: Throwable) {
            // SDK init failures get their own screen state. Every other throwable becomes a
            // generic error state.
            if (exception is SdkInitException) {
                postStateAsync(HomeViewState.SdkInitError)
            } else {
                postStateAsync(ViewState.ErrorState(exception))
            }
        }

        return false
    }

    override fun reduce(action: ViewAction, previousState: ViewState) {
        when (action) {
            is HomeAction.Init -> startInit(action.query)
            is HomeAction.Load -> loadArticles(action.query, action.page)
            is HomeAction.OpenLink -> openExternalLink(action.url)
            is HomeAction.ShowSearch -> showSearchQuery(action.text)
            is HomeAction.TabSelected -> sendEvent(action.tab)
            is HomeAction.Reload -> searchArticles(action.articleId, action.query)
            is HomeAction.Home -> requestHome()
        }
    }
}
