/*
 * Hosts the home screen: a two-page pager (answers and ask) whose visibility and content are set
 * from states sent by a NavigateViewModel that Koin resolves under the "home" qualifier. Clicks in
 * the answers view, the ask chooser and the exit button become HomeAction dispatches or launches
 * of other screens. The view model answers with states that handleState routes to the show
 * methods, which toggle the loading, error, pager, tab and app bar views. onCreate sets the layout
 * before wiring listeners and theming, and dispatches the start action from the intent only on a
 * fresh creation. Results from launched screens come back through onActivityResult, keyed by
 * request and result codes.
 */
package com.melvinia.beacon.internal.ui.domain.home

import beacon.internal.presentation.mvi.common.view.NavigateViewModel
import beacon.internal.presentation.mvi.common.view.ViewEvent
import beacon.internal.presentation.mvi.common.view.ViewState
import beacon.internal.presentation.mvi.feature.home.HomeAction
import beacon.internal.presentation.mvi.feature.home.HomeState
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.appcompat.content.res.AppCompatResources
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.ui.extensions.getStringExtraOrEmpty
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColour
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.extensions.tint
import com.melvinia.beacon.internal.ui.model.ArticleDocUI
import com.melvinia.beacon.internal.ui.model.ArticleLinkUI
import com.melvinia.beacon.internal.ui.model.ArticleUI
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.SearchResult
import com.melvinia.beacon.model.FocusMode
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_home.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

class HomeActivity : BeaconBaseActivity() {

  /**
   * Ordinals serve both as TabLayout tab indices and as ViewPager page indices, so ANSWER is 0 and
   * ASK is 1; reordering the entries changes which page each tab opens.
   */
  private enum class HomeTab {
    ANSWER, ASK
  }

  private val viewModel by viewModel<NavigateViewModel>(named("home"))

  /**
   * setupTabs runs on every Search or Answers state in a tabbed focus mode, so this flag makes
   * sure the page and tab listeners are registered only once instead of piling up.
   */
  private var tabListenersAdded = false

  /**
   * Hands the view model to the base activity, so every dispatch here reaches the same instance.
   */
  override val presenter get() = viewModel

  companion object {
    fun start(context: Context) {
      context.startActivity(Intent(context, HomeActivity::class.java))
    }

    /**
     * Opens the home screen and runs a search for the given term.
     */
    fun startWithSearch(context: Context, signature: String, searchTerm: String) {
      // handleIntent reads back both extras under these keys, and a non-empty term makes it
      // dispatch StartWithSearch instead of Start.
      context.startActivity(Intent(context, HomeActivity::class.java).apply {
        putExtra("com.melvinia.beacon.ui.SEARCH_TERM", searchTerm)
        putExtra(BeaconActivity.KEY_SIGNATURE, signature)
      })
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.hs_beacon_activity_home)
    setupActivity()
    setupListeners()
    applyBeaconTheme()

    // After recreation savedInstanceState is non-null, so the start action is not dispatched a
    // second time.
    if (savedInstanceState == null) {
      handleIntent()
    }
  }

  override fun updateTabTitles() {
    // The safe calls skip a tab that does not exist, for example when the tab layout has not yet
    // been filled from the pager.
    homeTabs.getTabAt(HomeTab.ANSWER.ordinal)?.text = labels().answerTabTitle()
    homeTabs.getTabAt(HomeTab.ASK.ordinal)?.text = labels().askTabTitle()
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.hs_beacon_quit, menu)
    return super.onCreateOptionsMenu(menu)
  }

  private fun selectTab(tab: HomeTab) {
    homeTabs.getTabAt(tab.ordinal)?.select()
  }

  override fun applyBeaconTheme() {
    super.applyBeaconTheme()

    homeAppBarContainer.applyBeaconColour(colours())

    // The close icon is tinted with the theme colour before it is set on the exit button; a
    // missing drawable leaves the button unchanged.
    AppCompatResources.getDrawable(this, R.drawable.hs_beacon_ic_close_light)
        ?.apply {
          tint(colours().iconTint())
          homeAppBarExitButton.setImageDrawable(this)
        }

    homeTabs.applyBeaconColour(colours())
    homeNoTabsTitle.applyBeaconTextColour(colours())
  }

  private fun setupListeners() {
    homeAppBarExitButton.setOnClickListener { closeBeacon() }

    homeAskChooserView.setClickListeners(
        {
          openSendMessage()
        },
        { openChat() },
        {
          openConversations()
        }
    )

    // The answers view callbacks map to a paged search, clearing the results, opening a chosen
    // article, and an animated move to the ask page.
    homeAnswersView.initListeners(
        { term, page -> doSearch(term, page) },
        { clearSearchResults() },
        { item -> openSuggestion(item) },
        { homeViewPager.setCurrentItem(HomeTab.ASK.ordinal, true) }
    )
  }

  private fun clearSearchResults() {
    presenter.dispatch(HomeAction.ClearSearch)
  }

  private fun doSearch(searchTerm: String, page: Int = 1) {
    val action = HomeAction.DoSearch(searchTerm, page)
    presenter.dispatch(action)
  }

  private fun setupTabs() {
    with(homeTabs) {
      setSelectedTabIndicator(R.drawable.hs_beacon_tab_selected_indicator)
      // setupWithViewPager fills the tabs from the pager on each call, so titles are set again
      // afterwards by updateTabTitles in showContent.
      setupWithViewPager(homeViewPager)
      show()
    }

    if (tabListenersAdded) return
    tabListenersAdded = true

    homeViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(state: Int) {}

      override fun onPageScrolled(
          position: Int,
          positionOffset: Float,
          positionOffsetPixels: Int
      ) {
      }

      override fun onPageSelected(position: Int) {
        // Hides the keyboard once the ask page is selected, so it does not stay open from the
        // search field on the answers page.
        if (position == HomeTab.ASK.ordinal) homeTabs.hideKeyboard()
      }
    })

    homeTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
      // A reselect is treated as a select, so tapping the current tab sets the pager to that tab's
      // page again.
      override fun onTabReselected(tab: TabLayout.Tab?) = onTabSelected(tab)

      override fun onTabUnselected(tab: TabLayout.Tab?) {}

      override fun onTabSelected(tab: TabLayout.Tab?) {
        tab?.let { homeViewPager.currentItem = it.position }
      }
    })
  }

  private fun handleIntent() {
    val signature = intent.getStringExtraOrEmpty(BeaconActivity.KEY_SIGNATURE)
    val searchTerm = intent.getStringExtraOrEmpty("com.melvinia.beacon.ui.SEARCH_TERM")

    // With a term such as "refund" the view model gets StartWithSearch(signature, "refund"); with
    // an empty term it gets Start(signature) alone.
    if (searchTerm.isNotEmpty()) {
      presenter.dispatch(HomeAction.StartWithSearch(signature, searchTerm))
    } else {
      presenter.dispatch(HomeAction.Start(signature))
    }
  }

  override fun handleEvent(event: ViewEvent) {
  }

  override fun handleState(state: ViewState) {
    // The theme is reapplied on every state before any branch changes visibility; states not
    // matched below change nothing else.
    applyBeaconTheme()

    when (state) {
      is HomeState.Content.Search -> {
        showSearchState(
            state.content.data,
            state.options.showAgents,
            state.options.showChat,
            state.options.agents,
            state.mode
        )
      }
      is HomeState.Content.Answers -> {
        showAnswersState(
            state.content.data,
            state.options.showAgents,
            state.options.showChat,
            state.options.agents,
            state.mode
        )
      }
      is HomeState.Ask -> {
        showAskState(
            state.showAgents,
            state.showChat,
            state.agents
        )
      }
      is HomeState.Answer.List -> {
        showAnswers(state.articles)
      }
      is HomeState.Answer.Result -> {
        showAnswerResult(state.result)
      }
      is HomeState.Misconfigured -> {
        showMisconfigured()
      }
      is ViewState.Loading -> {
        showLoading()
      }
      is ViewState.ErrorState -> {
        showError(state)
      }
      is HomeState.OpenChat -> {
        openChatFlow()
      }
    }
  }

  private fun showMisconfigured() {
    homeErrorView.showMisconfiguredError()
    homeLoading.hide()
    homeViewPager.hide()
    homeAppBarContainer.hide()
  }

  private fun showError(error: ViewState.ErrorState) {
    homeLoading.hide()
    // Retry calls handleIntent again, which dispatches the same start action with the intent's
    // extras.
    homeErrorView.showError(error) { handleIntent() }
    homeViewPager.hide()
    homeAppBarContainer.hide()
  }

  private fun showLoading() {
    homeAppBarContainer.hide()
    homeLoading.show()
    homeErrorView.hide()
    homeViewPager.hide()
  }

  private fun showAnswers(list: List<ArticleUI>) {
    showTab(HomeTab.ANSWER, labels().noTabsTitle())
    showAnswerList(list)
  }

  private fun showAnswerResult(result: SearchResult) {
    showTab(HomeTab.ANSWER, labels().noTabsTitle())
    showSearchResult(result, false)
  }

  private fun showContent(
    showAgents: Boolean,
    showChat: Boolean,
    agents: List<BeaconAgent>
  ) {
    homeErrorView.hide()
    homeLoading.hide()
    homeViewPager.show()
    homeAppBarContainer.show()

    showAskChooser(showAgents, showChat, agents)
    updateTabTitles()
  }

  private fun showSearchState(
    result: SearchResult,
    showAgents: Boolean,
    showChat: Boolean,
    agents: List<BeaconAgent>,
    mode: FocusMode
  ) {
    // Search states use applyFocusMode, which also hides the no-tabs title in SELF_SERVICE mode;
    // Answers states use showFocusMode only.
    applyFocusMode(mode)
    showSearchResult(result, true)
    showContent(showAgents, showChat, agents)
  }

  private fun showAnswersState(
      articles: List<ArticleUI>,
      showAgents: Boolean,
      showChat: Boolean,
      agents: List<BeaconAgent>,
      mode: FocusMode
  ) {
    showFocusMode(mode)
    showAnswerList(articles)
    showContent(showAgents, showChat, agents)
  }

  private fun showFocusMode(mode: FocusMode) {
    // ASK shows tabs with the ask page open, ANSWER shows the single answers page under a title,
    // and any other mode, SELF_SERVICE included, shows tabs with answers selected.
    when (mode) {
      FocusMode.ASK -> {
        // Show tabs, opened on the ask page
        setupTabs()
        setPage(homeViewPager, HomeTab.ASK)
      }
      FocusMode.ANSWER -> {
        // No tabs; only answers are shown
        showTab(HomeTab.ANSWER, labels().noTabsTitle())
      }
      else -> {
        // Show tabs with answers selected
        setupTabs()
        selectTab(HomeTab.ANSWER)
      }
    }
  }

  private fun applyFocusMode(mode: FocusMode) {
    showFocusMode(mode)

    with(homeNoTabsTitle) {
      // In SELF_SERVICE the else branch above sets up tabs, and the no-tabs title is then hidden
      // as well.
      if (mode == FocusMode.SELF_SERVICE) hide()
    }
  }

  /**
   * showSupport is true from a search state and false from a plain answer result; it is passed to
   * every answers view call that takes it.
   */
  private fun showSearchResult(result: SearchResult, showSupport: Boolean) {
    when (result) {
      is SearchResult.Idle -> {
        // Nothing to show
      }
      is SearchResult.Initial -> homeAnswersView.setArticles(
          result.items, result.hasMore, showSupport
      )
      is SearchResult.More -> homeAnswersView.appendArticles(
          result.items, result.hasMore, showSupport
      )
      is SearchResult.Empty -> homeAnswersView.showEmptyState(showSupport) {
        // On an empty result, the empty state's action jumps to the ask page without animation.
        setPage(homeViewPager, HomeTab.ASK)
      }
      is SearchResult.Loading -> homeAnswersView.setSearchTerm(result.searchTerm)
      is SearchResult.LoadingMore -> homeAnswersView.showLoadMore()
      is SearchResult.Error -> {
        // Retry runs the same term again from page 1, the default of doSearch.
        homeAnswersView.showErrorState { doSearch(result.searchTerm) }
      }
      is SearchResult.ErrorLoadingMore -> homeAnswersView.hideLoadMore()
    }
  }

  private fun showAnswerList(list: List<ArticleUI>) {
    homeAnswersView.replaceArticles(list)
  }

  private fun setPage(pager: ViewPager, page: HomeTab) {
    // smoothScroll is false, so the page change happens at once and without animation.
    pager.setCurrentItem(page.ordinal, false)
  }

  private fun showTab(
    tab: HomeTab,
    title: String
  ) {
    homeLoading.hide()
    homeErrorView.hide()
    // Single-page layout: the tab strip is hidden, a plain title is shown in its place, and
    // horizontal scrolling is turned off so the user cannot swipe to the other page.
    homeTabs.hide()
    homeAppBarContainer.show()

    with(homeNoTabsTitle) {
      text = title
      show()
    }

    with(homeViewPager) {
      setPage(this, tab)
      setHorizontalScrollEnabled(false)
      show()
    }
  }

  private fun showAskState(
      showAgents: Boolean,
      showChat: Boolean,
      agents: List<BeaconAgent>
  ) {
    showTab(HomeTab.ASK, labels().askTabTitle())
    showAskChooser(showAgents, showChat, agents)
  }

  private fun showAskChooser(
    showAgents: Boolean,
    showChat: Boolean,
    agents: List<BeaconAgent>
  ) {
    with(homeAskChooserView) {
      // renderChooser takes showChat before showAgents, the reverse of this method's parameter
      // order.
      renderChooser(showChat, showAgents, agents)
    }
  }

  private fun openConversations() {
    BeaconConversationsActivity.start(this)
  }

  private fun openSendMessage() {
    BeaconSendMessageActivity.start(this)
  }

  private fun openChatFlow() {
    // A chat state opens the chat screen and then ends this flow.
    openChat()
    finishFlow()
  }

  private fun openChat() {
    ChatActivity.start(this)
  }

  private fun openSuggestion(ui: ArticleUI) {
    when (ui) {
      is ArticleLinkUI -> presenter.dispatch(HomeAction.OpenLink(ui.url))
      is ArticleDocUI -> {
        // Request code 1004 is matched in onActivityResult; overridePendingTransition(0, 0) turns
        // off the transition animation.
        startActivityForResult(BeaconArticleActivity.createIntent(baseContext, ui.id), 1004)
        overridePendingTransition(0, 0)
      }
    }
  }

  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    when {
      // Result 2002 from the article screen (request 1004) shows a snackbar; result 2001 for
      // request 1011 closes the beacon; any other pair goes to the superclass.
      requestCode == 1004 && resultCode == 2002 -> {
        showSnack()
      }
      requestCode == 1011 && resultCode == 2001 -> {
        closeBeacon()
      }
      else -> super.onActivityResult(requestCode, resultCode, data)
    }
  }

  private fun showSnack() {
    beacon_root.snack(labels().snackMessage())
  }

}
