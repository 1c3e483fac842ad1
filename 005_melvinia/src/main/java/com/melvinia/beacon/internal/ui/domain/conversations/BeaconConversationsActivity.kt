/*
 * Shows the user's conversations as a paged, pull-to-refresh list and routes everything through a
 * state view model: user input and scrolling dispatch ConversationsAction values, and renderState
 * turns each emitted state into a view update. setupViews wires the refresh layout, the load-more
 * scroll listener and the get-in-touch button to small helper classes that call back into this
 * activity, so it must run before anything touches moreItemsScrollListener. A full reload clears
 * the adapter, resets the scroll listener and dispatches LoadFirst; later pages arrive as
 * LoadedMore and are appended. An email prompt replaces the list when the view model asks for an
 * address.
 */
package com.melvinia.beacon.internal.ui.domain.conversations

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.melvinia.beacon.core.common.di.ViewModelQualifier
import com.melvinia.beacon.core.common.nav.ContactUsNavigatorContract
import com.melvinia.beacon.core.common.store.BeaconErrors
import com.melvinia.beacon.core.common.store.StateViewModel
import com.melvinia.beacon.core.domain.conversations.ConversationsAction
import com.melvinia.beacon.core.domain.conversations.ConversationsState
import com.melvinia.beacon.internal.ui.common.BaseBeaconActivity
import com.melvinia.beacon.internal.ui.common.paging.MoreItemsScrollListener
import com.melvinia.beacon.internal.ui.common.widget.BeaconDataView
import com.melvinia.beacon.internal.ui.common.widget.BeaconEmailPromptView
import com.melvinia.beacon.internal.ui.common.widget.refreshlayout.DelegatedSwipeRefreshLayout
import com.melvinia.beacon.internal.ui.domain.conversation.BeaconConversationActivity
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.handleUpFromSecondary
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.model.BeaconConversationPreview
import com.melvinia.beacon.ui.R
import org.koin.core.inject
import org.koin.core.qualifier.named

class BeaconConversationsActivity : BaseBeaconActivity() {

  companion object Launcher {
    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, activities above an existing instance in the task are cleared
     * instead of another copy being stacked on top.
     */
    fun createIntent(context: Context): Intent {
      return Intent(
          context,
          BeaconConversationsActivity::class.java
      ).apply {
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
      }
    }

    fun start(context: Context) {
      context.startActivity(Intent(context, BeaconConversationsActivity::class.java))
    }

    fun startForResult(activity: Activity) {
      activity.startActivityForResult(
          Intent(activity, BeaconConversationsActivity::class.java),
          1005
      )
    }

    /**
     * Marks the launch with a boolean extra that handleRootIntent reads in onCreate to decide
     * whether to call closeRoot.
     */
    fun startAsRoot(context: Context) {
      context.startActivity(
          Intent(context, BeaconConversationsActivity::class.java).apply {
            putExtra("com.melvinia.beacon.uiSEND_MESSAGE_ACTIVITY_IS_ROOT_KEY", true)
          }
      )
    }
  }

  /**
   * Resolved lazily on first access through ConversationsViewModelInitializer, using a Koin
   * qualifier named after ViewModelQualifier.CONVERSATIONS and no parameters; the result is cast
   * back to StateViewModel.
   */
  internal val viewModel: StateViewModel by lazy {
    with(ViewModelQualifier.CONVERSATIONS) {
      ConversationsViewModelInitializer(
          this@BeaconConversationsActivity,
          named(name),
          null
      ).invoke() as StateViewModel
    }
  }

  internal val contactUsNavigator: ContactUsNavigatorContract by inject()

  internal val dataView: BeaconDataView by lazy { findViewById<BeaconDataView>(R.id.beacon_data_view) }

  private val emailPrompt: BeaconEmailPromptView by lazy {
    findViewById<BeaconEmailPromptView>(R.id.beacon_email_prompt)
  }

  private val refreshLayout: DelegatedSwipeRefreshLayout by lazy {
    findViewById<DelegatedSwipeRefreshLayout>(R.id.conversation_refresh_layout)
  }

  private val recyclerView: RecyclerView by lazy {
    findViewById<RecyclerView>(R.id.beacon_data_recycler_view)
  }

  private val messageFab: FloatingActionButton by lazy {
    findViewById<FloatingActionButton>(R.id.get_in_touch)
  }

  /**
   * A row click hands the tapped preview to openConversation.
   */
  private val conversationsAdapter: ConversationsAdapter by lazy {
    ConversationsAdapter(
        { openConversation(it) },
        colours(),
        stringResolver()
    )
  }

  /**
   * Assigned in setupViews; refreshConversations, the render methods and onDestroy all read it, so
   * none of them may run before setupViews.
   */
  private lateinit var moreItemsScrollListener: MoreItemsScrollListener

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.hs_beacon_activity_conversations)
    setupToolbar()
    // Order matters: setupViews creates moreItemsScrollListener and binds the adapter before
    // observation can deliver a state and before refreshConversations resets the listener.
    setupViews()
    handleRootIntent()
    observeViewModel()

    // Only a fresh start dispatches a load; after recreation the screen shows whatever state the
    // view model delivers to the new observer.
    if (savedInstanceState == null) {
      refreshConversations()
    }
  }

  override fun updateTitle() {
    title = stringResolver().conversationsTitle()
  }

  override fun onDestroy() {
    // Detaches the listener added in setupViews, which holds a reference to this activity.
    recyclerView.removeOnScrollListener(moreItemsScrollListener)
    super.onDestroy()
  }

  private fun handleRootIntent() {
    // Set only by startAsRoot; every other launch reads the default false.
    val isRoot = intent.getBooleanExtra("com.melvinia.beacon.uiSEND_MESSAGE_ACTIVITY_IS_ROOT_KEY", false)
    if (isRoot) closeRoot()
  }

  private fun observeViewModel() {
    viewModel.state.observe(this, Observer {
      it?.let { renderState(it) }
    })

    emailPrompt.setListener { viewModel.dispatch(it) }
  }

  /**
   * Maps each emitted state to one view update; a state matching none of the branches is ignored.
   */
  fun renderState(state: BeaconErrors) {
    when (state) {
      is ConversationsState.Loaded -> showConversations(state)
      is ConversationsState.Empty -> showEmptyState(state)
      is ConversationsState.LoadedMore -> showMoreConversations(state)
      is ConversationsState.EmailPrompt -> showEmailPrompt()
      is ConversationsState.MissingEmail -> showMissingEmail()
      is ConversationsState.InvalidEmail -> showInvalidEmail()
      is BeaconErrors.LoadingState -> showLoadingBar()
      is BeaconErrors.ReadyState -> finishLoading()
      is BeaconErrors.NoResultsState -> showLoadMoreError()
      is BeaconErrors.ErrorState -> showLoadError(state)
    }
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.hs_beacon_quit, menu)
    return super.onCreateOptionsMenu(menu)
  }

  /**
   * Both handled items return true to consume the event; any other item falls through to the
   * default handling.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      android.R.id.home -> {
        handleUpFromSecondary()
        return true
      }
      R.id.menu_close -> {
        closeSecondary()
        return true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    // Reloads only when request code 100 comes back with RESULT_OK; every result is still passed
    // to super.
    if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
      refreshConversations()
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  /**
   * Shared by the first load, pull-to-refresh, error retry and a successful activity result.
   * Clearing the adapter and resetting the scroll listener before dispatching LoadFirst keeps rows
   * from the previous load out of the new list.
   */
  internal fun refreshConversations() {
    conversationsAdapter.clear()
    moreItemsScrollListener.reset()
    viewModel.dispatch(ConversationsAction.LoadFirst)
  }

  private fun setupViews() {
    refreshLayout.apply {
      setOnRefreshListener(RefreshListener(this@BeaconConversationsActivity))

      // The delegate decides whether a pull gesture may begin, based on the data view's scroll
      // state.
      setViewDelegate(PullDelegate(this@BeaconConversationsActivity))

      setColorSchemeColors(primaryColor)
    }

    dataView.bindAdapter(conversationsAdapter)

    // Assumes the layout already gave the recycler view a LinearLayoutManager; the cast throws
    // otherwise.
    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
    moreItemsScrollListener = LoadMoreScrollListener(this, layoutManager)
    recyclerView.addOnScrollListener(moreItemsScrollListener)

    messageFab.apply {
      setOnClickListener(GetInTouchClickListener(this@BeaconConversationsActivity))
      applyBeaconColor(colours())
    }
  }

  private fun finishLoading() {
    // ReadyState puts the adapter into its loading mode through showLoading.
    conversationsAdapter.showLoading()
  }

  private fun showLoadError(state: BeaconErrors.ErrorState) {
    // Stops the pull spinner and removes the email prompt and keyboard so only the error view
    // remains; its retry action runs a full refresh.
    refreshLayout.isRefreshing = false
    emailPrompt.hideKeyboard()
    emailPrompt.hide()
    dataView.showError(state) { refreshConversations() }
    messageFab.hide()
  }

  private fun showLoadingBar() {
    // When the pull-to-refresh spinner is already showing, the data view's own loading indicator
    // is skipped so only one progress indicator appears.
    if (!refreshLayout.isRefreshing) {
      dataView.showLoading()
    }
    emailPrompt.hide()
  }

  private fun showLoadMoreError() {
    // Clears the loading state on both adapter and scroll listener, then reports the failure as a
    // snackbar without touching the rows already shown.
    conversationsAdapter.hideLoading()
    moreItemsScrollListener.hideLoading()
    recyclerView.snack(getString(R.string.hs_beacon_error_loading_more))
  }

  private fun showMoreConversations(showState: ConversationsState.LoadedMore) {
    conversationsAdapter.hideLoading()
    moreItemsScrollListener.hideLoading()
    // Once the view model reports no further pages the listener is disabled, so no more LoadMore
    // actions are dispatched.
    if (!showState.hasMore()) {
      moreItemsScrollListener.disable()
    }
    conversationsAdapter.add(showState.items())
  }

  private fun showEmptyState(showState: ConversationsState.Empty) {
    dataView.showEmpty(stringResolver().emptyTitle(), stringResolver().emptyMessage())
    setFabVisible(showState.hideFab())
  }

  private fun showConversations(showState: ConversationsState.Loaded) {
    updateTitle()

    refreshLayout.isRefreshing = false
    emailPrompt.hide()

    val recycler = dataView.recyclerView
    recycler.show()

    // Clearing before adding makes each Loaded state replace the list rather than append to it.
    conversationsAdapter.clear()

    // A result with no further pages disables paging up front, before any scrolling.
    if (!showState.hasMore()) {
      moreItemsScrollListener.disable()
    }

    // Applies the big material spacing as equal padding on all four sides of the list.
    val padding = recycler.resources.getDimensionPixelSize(R.dimen.hs_beacon_material_spacing_big)
    recycler.setPadding(padding, padding, padding, padding)

    conversationsAdapter.add(showState.items())
    dataView.showList()
    recyclerView.scheduleLayoutAnimation()
    setFabVisible(showState.hideFab())
  }

  /**
   * True hides the button and false shows it, matching the hideFab() values the callers pass in.
   */
  private fun setFabVisible(visible: Boolean) {
    if (visible) {
      messageFab.hide()
    } else {
      messageFab.show()
    }
  }

  private fun showEmailPrompt() {
    // The prompt takes the list's place; its listener, set in observeViewModel, forwards each
    // action it produces to the view model.
    emailPrompt.show()
    dataView.hide()
  }

  private fun showMissingEmail() {
    emailPrompt.renderMissingEmail()
  }

  private fun showInvalidEmail() {
    emailPrompt.renderInvalidEmail()
  }

  private fun openConversation(preview: BeaconConversationPreview) {
    BeaconConversationActivity.start(this, preview)
  }

}
