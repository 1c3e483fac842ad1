/*
 * Runs the home screen, which has an Answers page (search and suggested articles) and an Ask page
 * (a chooser for message, chat and conversations), driven by a LegacyViewModel that Koin resolves
 * under the "home" qualifier. On a fresh start, handleIntent turns the launch extras into one
 * OpenToSearch or GetBeacon dispatch; a restored instance skips that and reads back its first-run
 * flag and selected tab from the bundle. User input leaves as SearchAction dispatches, and the
 * resulting ViewState comes back through renderState, which shows either both tabs (focused
 * states), a single titled page, a loading view or an error. One-off LegacyEvents in handleEvent
 * open an article, select a tab or hand over to chat.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.appcompat.content.res.AppCompatResources
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.melvinia.beacon.agent.AgentsUi
import com.melvinia.beacon.internal.core.event.ChatState
import com.melvinia.beacon.internal.core.event.SearchAction
import com.melvinia.beacon.state.SearchState
import com.melvinia.beacon.internal.domain.model.ArticleDocUI
import com.melvinia.beacon.internal.domain.model.ArticleLinkUI
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.presentation.common.BaseActivity
import com.melvinia.beacon.internal.presentation.common.widget.BeaconErrorView.ErrorAction
import com.melvinia.beacon.internal.presentation.common.widget.BeaconErrorView.ErrorType
import com.melvinia.beacon.internal.presentation.extensions.views.applyBeaconColor
import com.melvinia.beacon.internal.presentation.extensions.views.applyBeaconTextColor
import com.melvinia.beacon.internal.presentation.extensions.views.fadeIn
import com.melvinia.beacon.internal.presentation.extensions.views.getStringExtraOrEmpty
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.hideKeyboard
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.extensions.views.tint
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import com.melvinia.beacon.model.FocusMode
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_home.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class HomeActivity : BaseActivity() {
    companion object Launcher {
        /**
         * Passes a null signature, so the intent carries no KEY_SIGNATURE extra and handleIntent
         * reads the signature through getStringExtraOrEmpty.
         */
        fun start(context: Context) {
            context.startActivity(createIntent(context, null))
        }

        fun startWithSignature(
            context: Context,
            signature: String
        ) {
            context.startActivity(createIntent(context, signature))
        }

        /**
         * The term goes under "SEARCH_TERM", the key handleIntent reads; a non-empty term makes
         * the activity dispatch OpenToSearch instead of GetBeacon.
         */
        fun startWithSearch(
            context: Context,
            signature: String,
            searchTerm: String
        ) {
            val intent = createIntent(context, signature).apply {
                putExtra("SEARCH_TERM", searchTerm)
            }
            context.startActivity(intent)
        }

        /**
         * Creates an intent to start the HomeActivity.
         */
        fun createIntent(
            context: Context,
            signature: String?
        ): Intent {
            // The signature extra is added only when the signature is non-null, so start and
            // startWithSignature differ only in that extra.
            return Intent(context, HomeActivity::class.java).apply {
                signature?.let {
                    putExtra(BeaconActivity.KEY_SIGNATURE, signature)
                }
            }
        }
    }

    /**
     * Gives BaseActivity the same Koin-scoped view model that this class dispatches actions to.
     */
    override val stateStore: LegacyViewModel
        get() = viewModel

    private val viewModel: LegacyViewModel by viewModel(named("home"))

    /**
     * Stays true until the first content state has been rendered; while true, titles, tabs and
     * lists fade in instead of appearing at once. It is kept across recreation through
     * "EXTRA_IS_FIRST_RUN".
     */
    private var isFirstRun = true
    /**
     * Set only from the saved tab position in onCreate and cleared by SearchState.NoResults;
     * applyFocusMode reads it to choose between a single page and tabs and to decide which tab to
     * open.
     */
    private var currentTab: HomeTab? = null
    /**
     * setupTabs runs on every focused render, so this flag attaches the page-change and
     * tab-selection listeners only once instead of stacking a new pair each time.
     */
    private var tabListenersAdded = false

    private fun bindListeners() {
        homeAppBarExitButton.setOnClickListener { finishWithResult() }
        // The handlers are given in the order send message, chat, conversations. The "InContext"
        // variants keep this activity on the back stack and play the forward transition.
        homeAskChooserView.setClickListeners(::openSendMessageInContext, ::openChatInContext, ::openConversations)

        // The get-in-touch action scrolls the pager to the Ask page with animation.
        homeAnswersView.setListeners(
            onSearch = ::doSearch,
            onSearchTextCleared = ::clearSearchResults,
            articleClick = ::openSuggestion,
            getInTouchClick = { homeViewPager.setCurrentItem(HomeTab.ASK.ordinal, true) }
        )
    }

    private fun clearSearchResults() {
        viewModel.dispatch(SearchAction.Empty)
    }

    /**
     * nextPage defaults to 1, so the search-error retry in renderAnswers always runs the first
     * page again.
     */
    private fun doSearch(
        term: String,
        nextPage: Int = 1
    ) {
        viewModel.dispatch(SearchAction.DoSearch(term, nextPage))
    }

    private fun setupTabs() {
        homeTabs.apply {
            setSelectedTabIndicator(R.drawable.hs_beacon_tab_selected_indicator)
            // Rebinding on every call keeps the tab strip matched to the pager's pages; initViews
            // then restores the tab titles.
            setupWithViewPager(homeViewPager)

            if (isFirstRun) {
                homeTabs.fadeIn(duration = 300, startDelay = 300)
            } else {
                homeTabs.show()
            }
        }
        // Only the listener registration is guarded; the indicator, binding and visibility above
        // still run on every call.
        if (tabListenersAdded) return
        tabListenersAdded = true
        homeViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) { /* no-op */ }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) { /* no-op */ }

            override fun onPageSelected(index: Int) {
                // Hides the soft keyboard whenever the Ask page becomes current, whether the user
                // swiped or the code called setCurrentItem.
                if (index == HomeTab.ASK.ordinal) {
                    homeTabs.hideKeyboard()
                }
            }
        })

        homeTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Reselecting a tab is treated as selecting it, so the pager snaps back to that tab's
            // page even if it has drifted.
            override fun onTabReselected(tab: TabLayout.Tab?) {
                onTabSelected(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // no-op
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    homeViewPager.currentItem = it.position
                }
            }
        })
    }

    /**
     * Called from showContent after each render, because setupWithViewPager can reset the tab
     * labels.
     */
    override fun initViews() {
        homeTabs.getTabAt(HomeTab.ANSWER.ordinal)?.text = stringResolver.answersTitle()
        homeTabs.getTabAt(HomeTab.ASK.ordinal)?.text = stringResolver.askTitle()
    }

    private fun handleIntent() {
        // Both extras come through getStringExtraOrEmpty, so a missing search term reads as empty
        // and the GetBeacon branch is taken.
        val signature = intent.getStringExtraOrEmpty(BeaconActivity.KEY_SIGNATURE)
        val searchTerm = intent.getStringExtraOrEmpty("SEARCH_TERM")

        if (searchTerm.isNotEmpty()) {
            viewModel.dispatch(SearchAction.OpenToSearch(signature, searchTerm))
        } else {
            viewModel.dispatch(SearchAction.GetBeacon(signature))
        }
    }

    private fun resetFirstRun() {
        isFirstRun = false
    }

    private fun showAskState(
        hasPreviousMessages: Boolean,
        chatAgentsAvailable: Boolean,
        agents: AgentsUi
    ) {
        showNoTabsTitle(HomeTab.ASK, stringResolver.askTitle())
        renderAskChooser(hasPreviousMessages, chatAgentsAvailable, agents)
    }

    // Shows a single page with a title instead of the tabs.
    private fun showNoTabsTitle(
        tab: HomeTab,
        title: String
    ) {
        // Switches to single-page mode: the loading view, the error view and the tab strip are
        // hidden, and the app bar holds a plain title instead.
        homeLoading.hide()
        homeErrorView.hide()
        homeTabs.hide()
        homeAppBarContainer.show()
        homeNoTabsTitle.text = title
        if (isFirstRun) {
            homeNoTabsTitle.fadeIn(duration = 300, startDelay = 300)
        } else {
            homeNoTabsTitle.show()
        }
        // Jumps to the page without animation and turns off horizontal swiping, so the user cannot
        // reach the other page while the tabs are hidden.
        homeViewPager.selectPagerItem(tab)
        homeViewPager.setHorizontalScrollEnabled(false)
        homeViewPager.show()
    }

    private fun showAnswerState(state: SearchState) {
        showNoTabsTitle(HomeTab.ANSWER, stringResolver.noTabsTitle())
        renderAnswers(state, false)
    }

    private fun showMisconfigurationError() {
        // The app bar is hidden here as well, so only the error view remains on screen.
        homeErrorView.setErrorType(ErrorType.MisconfigurationError).show()
        homeLoading.hide()
        homeViewPager.hide()
        homeAppBarContainer.hide()
    }

    private fun showViewStateError(state: ViewState.ViewStateError) {
        homeLoading.hide()
        // The retry action calls handleIntent again, which re-dispatches the launch action from
        // the original intent; this also happens in an instance restored from a bundle.
        homeErrorView.setErrorType(
            ErrorType.BeaconViewStateError(
                state.exception,
                ErrorAction(onAction = { handleIntent() })
            )
        ).show()
        homeViewPager.hide()
        homeAppBarContainer.hide()
    }

    private fun showLoading() {
        homeAppBarContainer.hide()
        homeLoading.show()
        homeErrorView.hide()
        homeViewPager.hide()
    }

    /**
     * Shared last step of both focused renders: it reveals the pager and app bar, redraws the Ask
     * chooser and resets the tab titles.
     */
    private fun showContent(
        hasPreviousMessages: Boolean,
        chatAgentsAvailable: Boolean,
        agents: AgentsUi
    ) {
        homeErrorView.hide()
        homeLoading.hide()
        homeAppBarContainer.show()
        homeViewPager.show()
        renderAskChooser(hasPreviousMessages, chatAgentsAvailable, agents)
        initViews()
    }

    //
    // HANDLE FOCUSED MODE FOR ANSWERS AND SUGGESTIONS
    //
    private fun renderFocusedAnswer(
        answerState: SearchState,
        hasPreviousMessages: Boolean,
        chatAgentsAvailable: Boolean,
        agents: AgentsUi,
        focusMode: FocusMode
    ) {
        // Search-focused rendering always shows the tabs and, in SELF_SERVICE, hides any
        // single-page title. Suggestion-focused rendering goes through applyFocusMode instead,
        // which can fall back to a single page.
        prepareFocus(focusMode)
        renderAnswers(answerState, true)
        showContent(
            hasPreviousMessages = hasPreviousMessages,
            chatAgentsAvailable = chatAgentsAvailable,
            agents = agents
        )
    }

    private fun renderFocusedList(
        suggestions: List<ArticleUI>,
        hasPreviousMessages: Boolean,
        chatAgentsAvailable: Boolean,
        agents: AgentsUi,
        focusMode: FocusMode
    ) {
        applyFocusMode(focusMode)
        renderArticles(suggestions)
        showContent(
            hasPreviousMessages = hasPreviousMessages,
            chatAgentsAvailable = chatAgentsAvailable,
            agents = agents
        )
    }

    private fun applyFocusMode(focusMode: FocusMode) {
        // The branches are checked in order. With no tab saved and SELF_SERVICE, only the Answers
        // page is shown. ASK_FIRST, or a saved Ask tab, shows the tabs with Ask open. Anything
        // else shows the tabs with Answers selected. For example, SELF_SERVICE with a saved
        // Answers tab reaches the else branch and gets tabs.
        when {
            currentTab == null && focusMode == FocusMode.SELF_SERVICE -> {
                showNoTabsTitle(HomeTab.ANSWER, stringResolver.noTabsTitle())
            }
            focusMode == FocusMode.ASK_FIRST || currentTab == HomeTab.ASK -> {
                setupTabs()
                homeViewPager.selectPagerItem(HomeTab.ASK)
            }
            else -> {
                setupTabs()
                selectTab(HomeTab.ANSWER)
            }
        }
    }

    private fun prepareFocus(focusMode: FocusMode) {
        setupTabs()
        if (focusMode == FocusMode.SELF_SERVICE) {
            // Clears a title that an earlier single-page render may have left visible, now that
            // setupTabs has shown the tab strip.
            homeNoTabsTitle.hide()
        }
    }
    //
    // END FOCUSED MODE
    //

    private fun showArticles(suggestedArticles: List<ArticleUI>) {
        showNoTabsTitle(HomeTab.ANSWER, stringResolver.noTabsTitle())
        renderArticles(suggestedArticles)
    }

    private fun renderArticles(suggestedArticles: List<ArticleUI>) {
        // Passes isFirstRun so the list can animate only on its first appearance.
        homeAnswersView.showItems(suggestedArticles, isFirstRun)
    }

    private fun renderAnswers(
        searchState: SearchState,
        isFocusMode: Boolean
    ) {
        // Each SearchState subtype maps to one view call. Reset's callback captures the pager to
        // jump to the Ask page. An Error's retry searches the same term again from page 1.
        // NoResults only clears currentTab and leaves the answers view as it was.
        if (searchState is SearchState.Reset) {
            val pager = homeViewPager
            homeAnswersView.showReset(isFocusMode) {
                pager.selectPagerItem(HomeTab.ASK)
            }
        } else if (searchState is SearchState.Initial) {
            homeAnswersView.showInitialResults(
                searchState.items,
                searchState.hasMore,
                isFocusMode,
                isFirstRun
            )
        } else if (searchState is SearchState.More) {
            homeAnswersView.showMoreResults(searchState.items, searchState.hasMore, isFocusMode)
        } else if (searchState is SearchState.Loading) {
            homeAnswersView.showLoading(searchState.searchTerm)
        } else if (searchState is SearchState.Closed) {
            homeAnswersView.showClosed()
        } else if (searchState is SearchState.Error) {
            homeAnswersView.showSearchError {
                doSearch(searchState.searchTerm)
            }
        } else if (searchState is SearchState.Blank) {
            homeAnswersView.showBlank()
        } else if (searchState is SearchState.NoResults) {
            currentTab = null
        }
    }

    private fun renderAskChooser(
        hasPreviousMessages: Boolean,
        chatAgentsAvailable: Boolean,
        agents: AgentsUi
    ) {
        // Note the argument order: chatAgentsAvailable comes before hasPreviousMessages, which is
        // the reverse of this method's parameters.
        homeAskChooserView.render(chatAgentsAvailable, hasPreviousMessages, agents, isFirstRun)
    }

    private fun openConversations() {
        ConversationsActivity.start(this@HomeActivity)
    }

    private fun openSendMessageInContext() {
        SendMessageActivity.start(this@HomeActivity)
        AskTransitions.transitionForward(this@HomeActivity)
    }

    /**
     * Used for ChatState.Idle: this activity is replaced by the send-message screen and finishes
     * without a closing animation, rather than staying behind it.
     */
    private fun openSendMessage() {
        SendMessageActivity.start(this@HomeActivity)
        finishWithoutAnimation()
    }

    private fun openChat() {
        // Reached through the CloseHome event; like openSendMessage, it finishes this activity
        // without animation after starting chat.
        ChatActivity.startFrom(this@HomeActivity)
        finishWithoutAnimation()
    }

    private fun openChatInContext() {
        ChatActivity.startFrom(this@HomeActivity)
        AskTransitions.transitionForward(this@HomeActivity)
    }

    private fun openSuggestion(article: ArticleUI) {
        // Link articles are dispatched by URL and documentation articles by id; the view model
        // decides what happens next, and handleEvent's OpenArticle event carries a URL.
        when (article) {
            is ArticleLinkUI -> viewModel.dispatch(SearchAction.OpenArticleLink(article.url))
            is ArticleDocUI -> viewModel.dispatch(SearchAction.OpenArticle(article.id))
        }
    }

    private fun openArticle(url: String) {
        val intent = ArticleActivity.createIntent(baseContext, url)
        // Request code 1004 is matched in onActivityResult. The zero animations make the article
        // screen appear without a transition.
        startActivityForResult(intent, 1004)
        overridePendingTransition(0, 0)
    }

    private fun selectTab(initialTab: HomeTab) {
        homeTabs.getTabAt(initialTab.ordinal)?.select()
    }

    private fun ViewPager.selectPagerItem(tab: HomeTab) {
        // Passing false jumps straight to the page without a smooth scroll.
        setCurrentItem(tab.ordinal, false)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_home)

        refreshToolbar()

        // On restore no action is dispatched, so what is shown depends on the view model's
        // existing state. A saved position of -1 matches no ordinal and restores currentTab as
        // null.
        if (savedInstanceState != null) {
            isFirstRun = savedInstanceState.getBoolean("EXTRA_IS_FIRST_RUN", true)
            val index = savedInstanceState.getInt("EXTRA_CURRENT_TAB", -1)
            currentTab = HomeTab.values().firstOrNull { it.ordinal == index }
        } else {
            handleIntent()
        }
        bindListeners()
        applyColors()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.run {
            putBoolean("EXTRA_IS_FIRST_RUN", isFirstRun)
            // selectedTabPosition is -1 when no tab is selected, and onCreate reads that back as
            // null.
            putInt("EXTRA_CURRENT_TAB", homeTabs.selectedTabPosition)
        }

        super.onSaveInstanceState(outState)
    }

    override fun applyColors() {
        super.applyColors()
        homeAppBarContainer.applyBeaconColor(beaconColors)

        // The close icon is tinted with the beacon icon colour before it is set; if the drawable
        // lookup returns null, the button keeps its current image.
        val icon = AppCompatResources.getDrawable(this, R.drawable.hs_beacon_ic_close_light)
        icon?.let {
            icon.tint(beaconColors.iconColor)
            homeAppBarExitButton.setImageDrawable(it)
        }

        homeTabs.applyBeaconColor(beaconColors)

        homeNoTabsTitle.applyBeaconTextColor(beaconColors)
    }

    override fun handleEvent(event: LegacyEvent) {
        when (event) {
            is HomeAction.OpenArticle -> openArticle(event.articleUrl)
            is HomeAction.SelectTab -> selectTab(event.homeTab)
            is HomeAction.CloseHome -> openChat()
        }
    }

    override fun renderState(state: ViewState) {
        // Colors are reapplied on every state, not only in onCreate.
        applyColors()
        // The focused states and the two Ask/Answer content states clear isFirstRun after drawing,
        // so only the first content render animates. Loading, errors, Hidden and Idle leave the
        // flag as it is.
        when (state) {
            // Focused states ==============
            is ChatState.FocusedState.WithSuggestions -> {
                renderFocusedList(
                    state.answer.suggestions,
                    state.ask.hasPreviousMessages,
                    state.ask.chatAgentsAvailable,
                    state.ask.agents,
                    state.focusMode
                )
                resetFirstRun()
            }
            is ChatState.FocusedState.WithSearch -> {
                renderFocusedAnswer(
                    state.answer.searchResult,
                    state.ask.hasPreviousMessages,
                    state.ask.chatAgentsAvailable,
                    state.ask.agents,
                    state.focusMode
                )
                resetFirstRun()
            }
            // End focused states ============
            is ChatState.Ask -> {
                showAskState(state.hasPreviousMessages, state.chatAgentsAvailable, state.agents)
                resetFirstRun()
            }
            is ChatState.Idle -> openSendMessage()
            is ChatState.Answer.WithSuggestions -> {
                showArticles(state.suggestions)
                resetFirstRun()
            }
            is ChatState.Answer.WithSearch -> {
                showAnswerState(state.searchResult)
                resetFirstRun()
            }
            is ChatState.Hidden -> showMisconfigurationError()
            is ViewState.Loading -> showLoading()
            is ViewState.ViewStateError -> showViewStateError(state)
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // When the article screen closes, the tab named in its result data is sent back as
        // ArticlesClosed. Request 1011 returning result 2001 closes home with a result. Everything
        // else goes to the superclass.
        if (requestCode == 1004) {
            val destination = ArticleActivity.getRatingDestinationTab(data)
            viewModel.dispatch(SearchAction.ArticlesClosed(destination))
        } else if (requestCode == 1011 && resultCode == 2001) {
            finishWithResult()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
