/*
 * Hosts the Beacon home screen, which shows an answers tab and an ask tab in a pager, or a single
 * page without tabs, depending on the state the view model renders. On a fresh start, handleIntent
 * turns the launch intent's signature and optional search term into an open action sent to the
 * view model. render then receives states and switches between the loading, error, app bar, tab
 * and pager views, while handleEvent handles one-shot navigation. Input from the answers and ask
 * views goes back to the view model as HomeAction dispatches. isFirstRun and the selected tab
 * survive recreation through the saved-instance bundle, and isFirstRun decides whether views fade
 * in or appear at once.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.melvinia.beacon.core.state.answers.HomeDestination
import com.melvinia.beacon.form.model.AgentAvatarListAdapter
import com.melvinia.beacon.core.state.home.HomeAction
import com.melvinia.beacon.internal.presentation.ui.home.contract.HomeViewState
import com.melvinia.beacon.internal.domain.model.ArticleDocUI
import com.melvinia.beacon.internal.domain.model.ArticleLinkUI
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.presentation.common.BeaconBaseActivity
import com.melvinia.beacon.internal.presentation.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.presentation.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.presentation.common.widget.StaticViewPager
import com.melvinia.beacon.internal.presentation.extensions.view.*
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import com.melvinia.beacon.model.FocusMode
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class HomeActivity : BeaconBaseActivity() {

    /**
     * Resolved from Koin under the "home" qualifier; every HomeAction in this class is dispatched
     * to this one instance.
     */
    override val viewModel: LegacyViewModel by viewModel(named("home"))

    companion object HomeLauncher {
        fun start(context: Context) {
            context.startActivity(buildIntent(context, null))
        }

        fun startWithSignature(context: Context, signature: String) {
            context.startActivity(buildIntent(context, signature))
        }

        // The term goes under "SEARCH_TERM", which handleIntent reads back; a non-empty value
        // makes it dispatch OpenWithSearch instead of Open.
        fun startWithSearch(context: Context, signature: String, searchTerm: String) {
            val intent = buildIntent(context, signature).apply {
                putExtra("SEARCH_TERM", searchTerm)
            }
            context.startActivity(intent)
        }

        // With a null signature the extra is left out entirely rather than stored as null, so all
        // three launchers share one intent shape.
        fun buildIntent(context: Context, signature: String?): Intent {
            return Intent(context, HomeActivity::class.java).apply {
                signature?.let {
                    putExtra(BeaconActivity.KEY_SIGNATURE, it)
                }
            }
        }
    }

    /**
     * Stays true until the first state that carries content is rendered. MessageAndClose,
     * Misconfigured, Loading and Error do not clear it, so the first real content still fades in
     * with a 300 ms delay rather than appearing at once.
     */
    private var isFirstRun = true
    /**
     * Set only when restoring saved state and cleared only by a Reset destination; applyFocusMode
     * reads it to keep a restored ASK tab or to show the self-service single page.
     */
    private var currentTab: HomeTab? = null
    /**
     * setupTabs runs on every focused render, so this flag keeps the pager and tab listeners from
     * piling up as duplicates.
     */
    private var tabListenersAdded = false

    /**
     * The tab index is the enum ordinal, so HomeTab's declaration order must match the tab order
     * in the layout; an index with no tab makes getTabAt return null and nothing is selected.
     */
    private fun selectTab(tab: HomeTab) {
        findViewById<TabLayout>(R.id.homeTabs).getTabAt(tab.ordinal)?.select()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_home)
        setupDefaultToolbar()

        // When there is saved state the intent is not handled again, so a rotation does not
        // dispatch a second Open action. A stored -1, or any index that matches no HomeTab
        // ordinal, restores currentTab as null.
        savedInstanceState?.let { bundle ->
            isFirstRun = bundle.getBoolean("EXTRA_IS_FIRST_RUN", true)
            val currentTabIndex = bundle.getInt("EXTRA_CURRENT_TAB", -1)
            currentTab = HomeTab.values().firstOrNull { it.ordinal == currentTabIndex }
        } ?: run {
            handleIntent()
        }
        setupListeners()
        applyColors()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.apply {
            putBoolean("EXTRA_IS_FIRST_RUN", isFirstRun)
            // TabLayout reports -1 when no tab is selected, which maps back to a null currentTab
            // on restore.
            putInt("EXTRA_CURRENT_TAB", findViewById<TabLayout>(R.id.homeTabs).selectedTabPosition)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * render also calls this at the start of every state, so colors are applied again each time a
     * state arrives.
     */
    override fun applyColors() {
        super.applyColors()

        findViewById<FrameLayout>(R.id.homeAppBarContainer).applyBeaconGroupBackgroundColor(colors)

        // If the drawable cannot be loaded, the exit button keeps whatever image it already had.
        AppCompatResources.getDrawable(this, R.drawable.hs_beacon_ic_close_light)?.let {
            it.tint(colors.iconColor())
            findViewById<ImageView>(R.id.homeAppBarExitButton).setImageDrawable(it)
        }

        findViewById<TabLayout>(R.id.homeTabs).applyBeaconTabColor(colors)
        findViewById<TextView>(R.id.homeNoTabsTitle).applyBeaconTextColor(colors)
    }

    private fun setupListeners() {
        findViewById<ImageView>(R.id.homeAppBarExitButton).setOnClickListener {
            closeWithResult()
        }

        findViewById<AskChooserView>(R.id.homeAskChooserView).setOnClickListeners(
            onMessageSelected = { openMessageFromHome() },
            onChatSelected = { openChatFromHome() },
            onConversationsSelected = { openConversations() }
        )

        // Skipping to ask animates the pager to the ASK page; once setupTabs has added its page
        // listener, that change also fades the tab bar out.
        findViewById<AnswersView>(R.id.homeAnswersView).setListeners(
            onSearchRequested = this::doSearch,
            onClearRequested = this::clearSearchResults,
            onOpenArticle = this::openSuggestion,
            onSkipToAsk = {
                findViewById<StaticViewPager>(R.id.homeViewPager).setCurrentItem(HomeTab.ASK.ordinal, true)
            }
        )
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Labels tabs by ordinal and is called again from showTabs, so the labels follow the
     * presenter's current text each time the tabbed layout is shown.
     */
    override fun initViews() {
        findViewById<TabLayout>(R.id.homeTabs).getTabAt(HomeTab.ANSWER.ordinal)?.text = presenter.answerTabText()
        findViewById<TabLayout>(R.id.homeTabs).getTabAt(HomeTab.ASK.ordinal)?.text = presenter.askTabText()
    }

    /**
     * The when is a statement, so any other event type is silently ignored.
     */
    override fun handleEvent(event: ViewEvent) {
        when (event) {
            is HomeEvent.OpenArticle -> openArticle(event.articleId)
            is HomeEvent.SelectTab -> selectTab(event.tab)
            is HomeEvent.OpenChat -> openChat()
        }
    }

    /**
     * Example: Content.Focused calls showAnswersFocus first and resetFirstRun after it, so the
     * first focused render still sees isFirstRun as true and animates. Loading maps to
     * showContent, which makes the loading view visible.
     */
    override fun render(state: ViewState) {
        applyColors()

        when (state) {
            is HomeViewState.Content.Focused -> {
                showAnswersFocus(
                    state.answers.destination,
                    state.ask.showAgents,
                    state.ask.showTabs,
                    state.ask.agents,
                    state.focusMode
                )
                resetFirstRun()
            }
            is HomeViewState.Content.Articles -> {
                showArticlesFocus(
                    state.articles.articles,
                    state.ask.showAgents,
                    state.ask.showTabs,
                    state.ask.agents,
                    state.focusMode
                )
                resetFirstRun()
            }
            is HomeViewState.AskState -> {
                showAskState(state.showAgents, state.showTabs, state.agents)
                resetFirstRun()
            }
            is HomeViewState.MessageAndClose -> {
                openMessageAndClose()
            }
            is HomeViewState.Answers.Page -> {
                showAnswersState(state.destination)
                resetFirstRun()
            }
            is HomeViewState.Answers.Other -> {
                showAnswerArticles(state.articles)
                resetFirstRun()
            }
            is HomeViewState.Misconfigured -> showMisconfigured()
            is ViewState.Loading -> showContent()
            is ViewState.Error -> showError(state)
        }
    }

    private fun clearSearchResults() {
        viewModel.dispatch(HomeAction.Idle)
    }

    /**
     * A Search destination calls this with only the query, so the index falls back to 1.
     */
    private fun doSearch(query: String, index: Int = 1) {
        viewModel.dispatch(HomeAction.Search(query, index))
    }

    private fun setupTabs() {
        findViewById<TabLayout>(R.id.homeTabs).apply {
            setSelectedTabIndicator(R.drawable.hs_beacon_tab_selected_indicator)
            // Binding the pager again on each call means the tabs are rebuilt from the pager's
            // adapter. The fade or show below runs every time, before the listener guard.
            setupWithViewPager(findViewById<StaticViewPager>(R.id.homeViewPager))
            if (isFirstRun) {
                fadeIn(startDelay = 300L, duration = 300L)
            } else {
                show()
            }
        }

        // The return sits after the visibility step, so repeated calls still refresh the tab bar
        // but add listeners only once.
        if (tabListenersAdded) return
        tabListenersAdded = true

        findViewById<StaticViewPager>(R.id.homeViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) = Unit

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

            // Only reaching the ASK page changes anything; the tab bar then stays hidden until the
            // next setupTabs call shows it again.
            override fun onPageSelected(position: Int) {
                if (position == HomeTab.ASK.ordinal) {
                    findViewById<TabLayout>(R.id.homeTabs).fadeOut()
                }
            }
        })

        findViewById<TabLayout>(R.id.homeTabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // A reselected tab goes through the same path, so tapping the current tab moves the
            // pager back to it.
            override fun onTabReselected(tab: TabLayout.Tab?) = onTabSelected(tab)

            override fun onTabUnselected(tab: TabLayout.Tab?) = Unit

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.apply {
                    findViewById<StaticViewPager>(R.id.homeViewPager).currentItem = this.position
                }
            }
        })
    }

    /**
     * This is also the retry action of the error view, so retrying dispatches the same open action
     * again with the original intent values.
     */
    private fun handleIntent() {
        val signature = intent.getStringExtraOrEmpty(BeaconActivity.KEY_SIGNATURE)
        val searchTerm = intent.getStringExtraOrEmpty("SEARCH_TERM")
        if (searchTerm.isNotEmpty()) {
            viewModel.dispatch(HomeAction.OpenWithSearch(signature, searchTerm))
        } else {
            viewModel.dispatch(HomeAction.Open(signature))
        }
    }

    private fun resetFirstRun() {
        isFirstRun = false
    }

    private fun showAskState(
        showAgents: Boolean,
        showTabs: Boolean,
        agents: AgentAvatarListAdapter
    ) {
        // showNoTabs runs first so the pager is already on the ASK page, without animation, before
        // the chooser updates.
        showNoTabs(HomeTab.ASK, presenter.askTabText())
        updateAskChooser(showAgents, showTabs, agents)
    }

    /**
     * animate is false when called from showAnswersState and true when called from
     * showAnswersFocus. Search only registers a callback that reruns the query, Error changes
     * nothing, and Reset clears currentTab so that a later self-service Articles render shows the
     * single page again.
     */
    private fun renderAnswersState(
        destination: HomeDestination,
        animate: Boolean
    ) {
        when (destination) {
            is HomeDestination.Ask -> findViewById<AnswersView>(R.id.homeAnswersView).showAsk(animate) {
                setPage(findViewById<StaticViewPager>(R.id.homeViewPager), HomeTab.ASK)
            }
            is HomeDestination.Articles -> findViewById<AnswersView>(R.id.homeAnswersView).showArticles(
                destination.articles,
                destination.showHeader,
                animate,
                isFirstRun
            )
            is HomeDestination.AnswerArticles -> findViewById<AnswersView>(R.id.homeAnswersView).showAnswerArticles(
                destination.articles,
                destination.showHeader,
                animate
            )
            is HomeDestination.Answer -> findViewById<AnswersView>(R.id.homeAnswersView).showAnswer(destination.article)
            is HomeDestination.Loading -> findViewById<AnswersView>(R.id.homeAnswersView).showLoading()
            is HomeDestination.Search -> findViewById<AnswersView>(R.id.homeAnswersView).setOnSearch {
                doSearch(destination.query)
            }
            is HomeDestination.Empty -> findViewById<AnswersView>(R.id.homeAnswersView).showEmpty()
            is HomeDestination.Error -> Unit
            is HomeDestination.Reset -> currentTab = null
        }
    }

    /**
     * Hides the tab bar and turns off horizontal scrolling, so the user cannot swipe away from the
     * one page this layout shows.
     */
    private fun showNoTabs(
        tab: HomeTab,
        title: String
    ) {
        findViewById<BeaconLoadingView>(R.id.homeLoading).hide()
        findViewById<BeaconErrorView>(R.id.homeErrorView).hide()
        findViewById<TabLayout>(R.id.homeTabs).hide()
        findViewById<FrameLayout>(R.id.homeAppBarContainer).show()

        findViewById<TextView>(R.id.homeNoTabsTitle).apply {
            text = title
            if (isFirstRun) {
                fadeIn(startDelay = 300L, duration = 300L)
            } else {
                show()
            }
        }

        findViewById<StaticViewPager>(R.id.homeViewPager).apply {
            setPage(this, tab)
            setHorizontalScrollEnabled(false)
            show()
        }
    }

    /**
     * Passing false jumps straight to the page without a smooth scroll.
     */
    private fun setPage(pager: ViewPager, tab: HomeTab) {
        pager.setCurrentItem(tab.ordinal, false)
    }

    private fun showAnswersState(destination: HomeDestination) {
        showNoTabs(HomeTab.ANSWER, presenter.answersTitle())
        renderAnswersState(destination, false)
    }

    private fun showAnswerArticles(articles: List<ArticleUI>) {
        showNoTabs(HomeTab.ANSWER, presenter.answersTitle())
        updateArticles(articles)
    }

    /**
     * Only the error view stays visible; the app bar is hidden as well, so the exit button in it
     * is not shown.
     */
    private fun showMisconfigured() {
        findViewById<BeaconErrorView>(R.id.homeErrorView)
            .setErrorType(BeaconErrorView.ErrorType.MisconfigurationError)
            .show()
        findViewById<BeaconLoadingView>(R.id.homeLoading).hide()
        findViewById<StaticViewPager>(R.id.homeViewPager).hide()
        findViewById<FrameLayout>(R.id.homeAppBarContainer).hide()
    }

    /**
     * The error view's action calls handleIntent, which retries the open from the launch intent.
     */
    private fun showError(state: ViewState.Error) {
        findViewById<BeaconLoadingView>(R.id.homeLoading).hide()
        findViewById<BeaconErrorView>(R.id.homeErrorView)
            .setErrorType(
                BeaconErrorView.ErrorType.BeaconViewStateError(
                    state.exception,
                    BeaconErrorView.ErrorAction(action = { handleIntent() })
                )
            )
            .show()
        findViewById<StaticViewPager>(R.id.homeViewPager).hide()
        findViewById<FrameLayout>(R.id.homeAppBarContainer).hide()
    }

    private fun showContent() {
        findViewById<FrameLayout>(R.id.homeAppBarContainer).hide()
        findViewById<BeaconLoadingView>(R.id.homeLoading).show()
        findViewById<BeaconErrorView>(R.id.homeErrorView).hide()
        findViewById<StaticViewPager>(R.id.homeViewPager).hide()
    }

    /**
     * The tab bar itself is not shown here; setupTabs or applyFocusMode decides whether it is
     * visible.
     */
    private fun showTabs(
        showAgents: Boolean,
        showTabs: Boolean,
        agents: AgentAvatarListAdapter
    ) {
        findViewById<BeaconErrorView>(R.id.homeErrorView).hide()
        findViewById<BeaconLoadingView>(R.id.homeLoading).hide()
        findViewById<FrameLayout>(R.id.homeAppBarContainer).show()

        findViewById<StaticViewPager>(R.id.homeViewPager).show()
        updateAskChooser(showAgents, showTabs, agents)
        initViews()
    }

    /**
     * setupTabs runs before the destination is rendered, so the tab bar is bound by the time the
     * answers view switches. In SELF_SERVICE mode the single-page title is hidden, because tabs
     * are shown instead.
     */
    private fun showAnswersFocus(
        destination: HomeDestination,
        askShowAgents: Boolean,
        askShowTabs: Boolean,
        askAgents: AgentAvatarListAdapter,
        focusMode: FocusMode
    ) {
        prepareFocusMode(focusMode)

        renderAnswersState(destination, true)
        showTabs(askShowAgents, askShowTabs, askAgents)
    }

    private fun showArticlesFocus(
        articles: List<ArticleUI>,
        askShowAgents: Boolean,
        askShowTabs: Boolean,
        askAgents: AgentAvatarListAdapter,
        focusMode: FocusMode
    ) {
        applyFocusMode(focusMode)

        updateArticles(articles)
        showTabs(askShowAgents, askShowTabs, askAgents)
    }

    /**
     * Cases: a null currentTab with SELF_SERVICE gives the single answers page (showTabs later
     * shows the app bar and pager, but tabs stay hidden). ASK_FIRST, or a restored ASK tab in any
     * mode, gives tabs with the pager on ASK. Anything else, such as SELF_SERVICE with a restored
     * ANSWER tab, gives tabs with ANSWER selected.
     */
    private fun applyFocusMode(focusMode: FocusMode) {
        when {
            currentTab == null && focusMode == FocusMode.SELF_SERVICE -> {
                showNoTabs(HomeTab.ANSWER, presenter.answersTitle())
            }
            focusMode == FocusMode.ASK_FIRST || currentTab == HomeTab.ASK -> {
                setupTabs()

                findViewById<StaticViewPager>(R.id.homeViewPager).apply {
                    setPage(this, HomeTab.ASK)
                }
            }
            else -> {
                setupTabs()
                selectTab(HomeTab.ANSWER)
            }
        }
    }

    private fun prepareFocusMode(focusMode: FocusMode) {
        setupTabs()

        if (focusMode == FocusMode.SELF_SERVICE) {
            findViewById<TextView>(R.id.homeNoTabsTitle).hide()
        }
    }

    /**
     * isFirstRun is passed so the answers view can choose between animating the list in and
     * showing it directly.
     */
    private fun updateArticles(articles: List<ArticleUI>) {
        findViewById<AnswersView>(R.id.homeAnswersView).showArticleList(articles, isFirstRun)
    }

    private fun updateAskChooser(
        showAgents: Boolean,
        showTabs: Boolean,
        agents: AgentAvatarListAdapter
    ) {
        findViewById<AskChooserView>(R.id.homeAskChooserView).showAgents(showTabs, showAgents, agents, isFirstRun)
    }

    private fun openConversations() {
        ConversationsActivity.start(this)
    }

    /**
     * Opening from home keeps this activity and plays the ask enter transition, unlike
     * openMessageAndClose and openChat, which close it without animation.
     */
    private fun openMessageFromHome() {
        SendMessageActivity.start(this)
        AskTransitions.enterAsk(this)
    }

    private fun openMessageAndClose() {
        SendMessageActivity.start(this)
        closeWithoutAnimation()
    }

    private fun openChat() {
        ChatActivity.start(this)
        closeWithoutAnimation()
    }

    private fun openChatFromHome() {
        ChatActivity.start(this)
        AskTransitions.enterAsk(this)
    }

    /**
     * Request code 1004 is matched in onActivityResult to pass the article's rating result back to
     * the view model; the zero transition suppresses the default activity animation.
     */
    private fun openArticle(articleId: String) {
        startActivityForResult(
            ArticleActivity.createIntent(baseContext, articleId),
            1004
        )
        overridePendingTransition(0, 0)
    }

    // 1004: returning from an article; 1011 with result 2001: the Beacon should be closed
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every 1004 result is forwarded as ArticleRated, whatever the result code.
        if (requestCode == 1004) {
            val ratingDestinationTab = ArticleActivity.getRatingDestinationTab(data)
            viewModel.dispatch(HomeAction.ArticleRated(ratingDestinationTab))
        } else if (requestCode == 1011 && resultCode == 2001) {
            closeWithResult()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * A link opens by URL and a doc opens by id; any other ArticleUI subtype dispatches nothing.
     */
    private fun openSuggestion(ui: ArticleUI) {
        when (ui) {
            is ArticleLinkUI -> viewModel.dispatch(HomeAction.OpenArticleUrl(ui.url))
            is ArticleDocUI -> viewModel.dispatch(HomeAction.OpenArticleById(ui.id))
        }
    }
}
