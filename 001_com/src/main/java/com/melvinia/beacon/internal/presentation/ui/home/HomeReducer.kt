/*
 * Turns search actions into home screen states. dispatchAction routes each action to a handler,
 * and several handlers launch work on a GlobalScope that carries an exception handler, switching
 * between the UI and IO contexts. Initialization loads the config and, unless a chat is active,
 * stores the home data in homeConfig, which every later state update reads. updateViewState maps a
 * SearchState onto a ChatState according to which AskState kind homeConfig holds. Throwables that
 * escape a launched coroutine are posted as ViewStateError by the shared handler.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import com.melvinia.beacon.agent.toAgentsUi
import com.melvinia.beacon.article.usecase.SearchArticles
import com.melvinia.beacon.chat.domain.ChatStateManager
import com.melvinia.beacon.config.fetch.ConfigLoader
import com.melvinia.beacon.config.fetch.HomeDataUseCase
import com.melvinia.beacon.internal.core.event.ChatState
import com.melvinia.beacon.internal.core.event.SearchAction
import com.melvinia.beacon.internal.presentation.common.CustomTabLauncher
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.model.FocusMode
import com.melvinia.beacon.state.AskState
import com.melvinia.beacon.state.SearchState
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

/**
 * uiContext and ioContext default to Main and IO, and every launch and withContext call below uses
 * whichever contexts are passed in.
 */
internal class HomeReducer(
    private val homeInitUseCase: HomeDataUseCase,
    private val searchArticlesUseCase: SearchArticles,
    private val externalLinkHandler: CustomTabLauncher,
    private val chatState: ChatStateManager,
    private val getConfigUseCase: ConfigLoader,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Catches throwables left unhandled inside any coroutine launched on scope, such as a failing
     * search in searchArticles, and posts them as a generic error state.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        postViewState(ViewState.ViewStateError(throwable))
    }
    /**
     * GlobalScope is not tied to any lifecycle, and nothing here cancels the jobs launched on it,
     * so each one runs until it finishes or fails.
     */
    private val scope: CoroutineScope = GlobalScope + exceptionHandler
    /**
     * Set only by initialize, after a successful config load with no active chat. updateViewState
     * reads it, so a state update before that throws for an uninitialized lateinit property;
     * sendEvent checks isInitialized instead.
     */
    lateinit var homeConfig: AskState

    private fun startInit(query: String) {
        // Loading is posted on the UI context before the config is fetched on the IO context. Ask
        // (the Idle search state) is rendered only if initialize reports success.
        scope.launch(uiContext) {
            postViewState(ViewState.Loading)

            withContext(ioContext) {
                // On failure, initialize has already posted its own error or Hidden state, so a
                // false result needs nothing more here.
                val isInitialized = initialize(query)

                if (isInitialized) {
                    withContext(uiContext) {
                        updateViewState(SearchState.Idle)
                    }
                }
            }
        }
    }

    private fun loadArticles(query: String, page: Int) {
        scope.launch(uiContext) {
            // Runs on the UI context before the IO search starts, so the loading state is visible
            // while the search runs.
            requestArticles(query, page)

            // Any Exception from the search goes to selectArticle with the query as its argument.
            // For example, page 1 gives Error(query) and page 3 gives Blank.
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
            // Only page 1 or lower carries the query. For example, page 2 gives NoResults (the list
            // footer shows the loading) and page 1 gives Loading(query).
            page > 1 -> SearchState.NoResults
            else -> SearchState.Loading(query)
        }
        updateViewState(state)
    }

    private fun requestHome() {
        // Closing the search shows the suggestions again.
        updateViewState(SearchState.Closed)
    }

    private fun searchArticles(articleId: String, query: String) {
        // Posted at once on the caller's thread, before the IO launch. startInit, by contrast,
        // posts Loading inside its UI launch.
        postViewState(ViewState.Loading)
        scope.launch(ioContext) {
            // The signature is what goes to initialize; the search term is used only for the
            // search below.
            val isInitialized = initialize(articleId)

            if (isInitialized) {
                withContext(uiContext) {
                    // The page is always 1, so the screen shows Loading(query).
                    requestArticles(query, 1)
                }

                // This call is not wrapped in try, so a failing search reaches exceptionHandler
                // and becomes ViewStateError. No page is passed here.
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
            // Pages after the first give Blank (the load-more footer goes away), while page 1 or
            // lower gives Error(searchTerm).
            page > 1 -> SearchState.Blank
            else -> SearchState.Error(articleId)
        }
        updateViewState(state)
    }

    private fun openExternalLink(url: String) {
        // The link opens on the calling thread, and the view state does not change.
        externalLinkHandler.openLink(url)
    }

    private fun showSearchQuery(text: String) {
        // The url carried by OpenArticle is forwarded as a one-off view event. The view state is
        // left unchanged.
        sendViewEvent(HomeAction.OpenArticle(text))
    }

    private fun sendEvent(event: HomeTab?) {
        // If no home data is loaded yet, the Idle view state is posted. If data is loaded but the
        // tab is null, nothing is sent.
        if (::homeConfig.isInitialized) {
            event?.let { reload -> sendViewEvent(HomeAction.SelectTab(reload)) }
        } else {
            postViewState(ViewState.Idle)
        }
    }

    /**
     * The destination is a search state: Idle stands for the Ask (first) screen and Closed for
     * Home (search closed); both show the suggestions.
     */
    private fun updateViewState(destination: SearchState) {
        // The when has no else branch, so the compiler requires every AskState subtype to be
        // handled here.
        val state = when (val config = homeConfig) {
            is AskState.AskOnly -> config.toFullContent(destination)
            is AskState.AskAnswers -> config.toCombinedContent(destination)
            is AskState.AnswersOnly -> config.toArticlesContent(destination)
        }
        setViewState(state)
    }

    private fun AskState.AnswersOnly.toArticlesContent(destination: SearchState) = when (destination) {
        // Idle and Closed both give suggestions. Any other destination, such as Loading(query), is
        // wrapped as the search result.
        SearchState.Idle, SearchState.Closed -> ChatState.Answer.WithSuggestions(
            suggestions = suggestions
        )
        else -> ChatState.Answer.WithSearch(destination)
    }

    private fun AskState.AskAnswers.toCombinedContent(
        destination: SearchState
    ): ChatState {

        // The same ask header is built for every destination.
        val header = ChatState.Ask(
            hasPreviousMessages = showPreviousMessages,
            chatAgentsAvailable = chatAgentsAvailable,
            agents = agents.toAgentsUi()
        )

        return when {
            // Closed uses FocusMode.NEUTRAL, while Idle keeps the config's focusMode. That is the
            // only difference between these two branches.
            destination == SearchState.Closed -> {
                ChatState.FocusedState.WithSuggestions(
                    ask = header,
                    answer = ChatState.Answer.WithSuggestions(
                        suggestions = suggestions
                    ),
                    focusMode = FocusMode.NEUTRAL
                )
            }
            destination == SearchState.Idle -> {
                ChatState.FocusedState.WithSuggestions(
                    ask = header,
                    answer = ChatState.Answer.WithSuggestions(
                        suggestions = suggestions
                    ),
                    focusMode = focusMode
                )
            }
            else -> {
                ChatState.FocusedState.WithSearch(
                    ask = header,
                    answer = ChatState.Answer.WithSearch(
                        searchResult = destination
                    ),
                    focusMode = focusMode
                )
            }
        }
    }

    /**
     * The destination is ignored. With chat enabled, the Ask state is the same for Idle, Closed
     * and every search state.
     */
    private fun AskState.AskOnly.toFullContent(destination: SearchState): ChatState {
        return when {
            // With neither articles nor chat there is only the contact form, so the Idle state
            // (the screen opens the form) is used.
            !chatEnabled -> ChatState.Idle
            else -> {
                ChatState.Ask(
                    hasPreviousMessages = showPreviousMessages,
                    chatAgentsAvailable = chatAgentsAvailable,
                    agents = agents.toAgentsUi()
                )
            }
        }
    }

    /**
     * Initialize Home Screen
     */
    internal suspend fun initialize(query: String): Boolean {
        try {
            // A Failure result is rethrown, so the catch below handles it like any other
            // throwable.
            val config = getConfigUseCase.loadConfig()
            when (config) {
                is ConfigLoader.Result.Success -> {
                    // A running chat stops init before homeConfig is assigned, and the close event
                    // (which opens the chat) is sent on the UI context.
                    if (chatState.isActive) {
                        withContext(uiContext) {
                            sendViewEvent(HomeAction.CloseHome)
                        }
                        return false
                    }
                    // Assigned on the IO context. Both callers switch to the UI context before
                    // updateViewState reads it.
                    homeConfig = homeInitUseCase.loadHomeData(query)
                    return true
                }
                is ConfigLoader.Result.Failure -> throw config.exception
            }
        } catch (exception: Throwable) {
            // A home with nothing enabled gets the misconfiguration state. Every other throwable
            // becomes a generic error state (an SDKInitException one is rethrown by the view
            // model).
            if (exception is HomeUnavailableException) {
                postViewState(ChatState.Hidden)
            } else {
                postViewState(ViewState.ViewStateError(exception))
            }
        }

        // Reached only through the catch, so a false result here means an error or Hidden state
        // has already been posted.
        return false
    }

    /**
     * currentState is not used. GetBeacon, DoSearch and OpenToSearch launch coroutines and return
     * before that work completes. The other actions are handled inline on the caller's thread.
     */
    override fun dispatchAction(action: ViewAction, currentState: ViewState) {
        when (action) {
            is SearchAction.GetBeacon -> startInit(action.signature)
            is SearchAction.DoSearch -> loadArticles(action.query, action.page)
            is SearchAction.OpenArticleLink -> openExternalLink(action.url)
            is SearchAction.OpenArticle -> showSearchQuery(action.url)
            is SearchAction.ArticlesClosed -> sendEvent(action.destinationHomeTab)
            is SearchAction.OpenToSearch -> searchArticles(action.signature, action.searchTerm)
            is SearchAction.Empty -> requestHome()
        }
    }
}
