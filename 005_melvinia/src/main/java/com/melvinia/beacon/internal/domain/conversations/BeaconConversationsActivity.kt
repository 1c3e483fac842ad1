/*
 * Shows the user's conversation list in a pull-to-refresh, endlessly scrolling list backed by a
 * shared view model. User actions such as refresh, scrolling to the end and email prompt input are
 * sent to the view model with dispatch, and the view model answers through its viewState stream.
 * Each state goes to onStateChanged, which routes it to a render method that switches between the
 * list, empty, error, loading and email prompt views. onCreate must call setupViews before
 * refreshConversations because the scroll listener it resets is only created there.
 */
package com.melvinia.beacon.internal.domain.conversations

import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem

import com.melvinia.beacon.core.navigation.NavHelper
import com.melvinia.beacon.core.model.ArticleKind
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.common.paging.EndlessScrollListener
import com.melvinia.beacon.internal.common.widget.BeaconDataView
import com.melvinia.beacon.internal.common.widget.BeaconEmailPromptView
import com.melvinia.beacon.internal.common.widget.refreshlayout.DelegatedSwipeRefreshLayout
import com.melvinia.beacon.internal.common.widget.refreshlayout.ViewDelegate
import com.melvinia.beacon.internal.domain.conversation.BeaconConversationActivity
import com.melvinia.beacon.internal.extensions.applyBeaconColor
import com.melvinia.beacon.internal.extensions.handleUpFromSecondary
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.hideKeyboard
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.model.BeaconConversationPreview
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ConversationsViewState
import com.melvinia.beacon.internal.store.ListAction
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.ui.R

import org.koin.android.viewmodel.ext.android.viewModel
import org.koin.core.inject
import org.koin.core.qualifier.named

class BeaconConversationsActivity : BeaconBaseActivity() {

    /**
     * Assigned only in setupViews, and only when the recycler view has a LinearLayoutManager; any
     * earlier use throws because it is lateinit.
     */
    private lateinit var moreItemsScrollListener: EndlessScrollListener

    /**
     * The view model is looked up under the CONVERSATIONS qualifier name, so it is separate from
     * view models registered under other ArticleKind names.
     */
    private val viewModel: BeaconViewModel by viewModel(named(ArticleKind.CONVERSATIONS.name))
    private val navHelper by inject<NavHelper>()

    /**
     * These lazy lookups run on first access, so they only work after setContentView in onCreate
     * has inflated the layout.
     */
    private val dataView by lazy { findViewById<BeaconDataView>(R.id.beacon_data_view) }
    private val emailPrompt by lazy { findViewById<BeaconEmailPromptView>(R.id.beacon_email_prompt) }
    private val refreshLayout by lazy {
        findViewById<DelegatedSwipeRefreshLayout>(R.id.conversation_refresh_layout)
    }
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.beacon_data_recycler_view) }
    private val messageFab by lazy { findViewById<FloatingActionButton>(R.id.get_in_touch) }
    private val conversationsAdapter by lazy {
        ConversationsAdapter({ openConversation(it) }, colors(), strings())
    }

    /**
     * Reads the flag that launchAsRoot puts on the intent; intents from launch or launchForResult
     * lack it, so the default false applies.
     */
    private fun handleRootExtra() {
        val isRoot =
            intent.getBooleanExtra("com.melvinia.beacon.uiSEND_MESSAGE_ACTIVITY_IS_ROOT_KEY", false)
        if (isRoot) {
            setAsRootActivity()
        }
    }

    private fun bindObservers() {
        viewModel
            .viewState
            .observe(this, Observer<ViewState> {
                // Null emissions are ignored; only non-null states reach onStateChanged.
                it?.let(this::onStateChanged)
            })

        // Values from the email prompt go straight to the view model, which answers with
        // EmailPrompt, MissingEmail or InvalidEmail states.
        emailPrompt.setListener {
            viewModel.dispatch(it)
        }
    }

    /**
     * Maps each view model state to one render method; the ConversationsViewState cases are listed
     * before the general ViewState ones.
     */
    fun onStateChanged(state: ViewState) {
        when (state) {
            is ConversationsViewState.Loaded -> showList(state)
            is ConversationsViewState.Empty -> showEmptyState(state)
            is ConversationsViewState.MoreItems -> showMoreItems(state)
            is ConversationsViewState.EmailPrompt -> showEmailPrompt()
            is ConversationsViewState.MissingEmail -> showMissingEmail()
            is ConversationsViewState.InvalidEmail -> showInvalidEmail()
            is ViewState.LoadingState -> showLoading()
            is ViewState.ClearedState -> resetLoadingState()
            is ViewState.EmptyState -> showLoadMoreError()
            is ViewState.ErrorState -> showError(state)
        }
    }

    /**
     * The adapter is cleared and the paging listener reset before Refresh is dispatched, so the
     * new first page does not land after stale rows or an old page count.
     */
    private fun refreshConversations() {
        conversationsAdapter.clear()
        moreItemsScrollListener.reset()
        viewModel.dispatch(ListAction.Refresh)
    }

    private fun setupViews() {
        refreshLayout.setOnRefreshListener {
            refreshConversations()
        }

        refreshLayout.viewDelegate = object : ViewDelegate {
            // The refresh layout asks this delegate whether a pull may begin, and the answer comes
            // from dataView.canScroll().
            override fun isReadyForPull(): Boolean = dataView.canScroll()
        }

        refreshLayout.setColorSchemeColors(primaryColor())

        dataView.bindAdapter(conversationsAdapter)
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager?

        layoutManager?.let {
            moreItemsScrollListener = object : EndlessScrollListener(it) {
                override fun onLoadMore(
                    currentPage: Int,
                    lastLoadedPage: Int,
                    view: RecyclerView
                ) {
                    // The page number comes from EndlessScrollListener, and the view model fetches
                    // that page.
                    viewModel.dispatch(ListAction.LoadMore(currentPage))
                }
            }

            recyclerView
                .addOnScrollListener(moreItemsScrollListener)

            messageFab.setOnClickListener {
                navHelper.openGetInTouch(this, false)
            }
            messageFab.applyBeaconColor(colors())
        } ?: throw TypeCastException(
            "null cannot be cast to non-null type android.support.v7.widget.LinearLayoutManager"
        )
    }

    /**
     * ClearedState puts the adapter back into its loading-row mode.
     */
    private fun resetLoadingState() =
        conversationsAdapter.showLoading()

    private fun showError(state: ViewState.ErrorState) {
        refreshLayout.isRefreshing = false
        emailPrompt.hideKeyboard()
        emailPrompt.hide()
        // The error view's retry action runs the same full refresh as a pull.
        dataView.showError(state) {
            refreshConversations()
        }
        messageFab.hide()
    }

    private fun showLoading() {
        // While the pull spinner is already showing, the full-screen loader is skipped so only one
        // loading indicator appears.
        if (!refreshLayout.isRefreshing) {
            dataView.showLoading()
        }
        emailPrompt.hide()
    }

    /**
     * EmptyState is treated as a failed next-page load. The footer is hidden and the listener told
     * loading is finished so scrolling can retry, and the existing rows stay in place.
     */
    private fun showLoadMoreError() {
        conversationsAdapter.hideLoading()
        moreItemsScrollListener.finishLoading()

        Snackbar.make(
            recyclerView,
            getString(R.string.hs_beacon_error_loading_more),
            Snackbar.LENGTH_LONG
        ).show()
    }

    /**
     * finishLoading lets the listener ask for the next page again. setNoMoreItems stops it when
     * the view model reports that the last page was reached.
     */
    private fun showMoreItems(state: ConversationsViewState.MoreItems) {
        conversationsAdapter.hideLoading()
        moreItemsScrollListener.finishLoading()

        if (!state.hasMoreItems) {
            moreItemsScrollListener.setNoMoreItems()
        }

        conversationsAdapter.addItems(state.items)
    }

    private fun showEmptyState(state: ConversationsViewState.Empty) {
        dataView.showEmpty(strings().emptyConversationsTitle(), strings().emptyConversationsText())
        setFabHidden(state.hideFab)
    }

    /**
     * Loaded replaces the list, while MoreItems appends to it. The adapter is cleared before items
     * are added, so a repeated Loaded does not duplicate rows.
     */
    private fun showList(state: ConversationsViewState.Loaded) {
        updateTitle()

        refreshLayout.isRefreshing = false
        emailPrompt.hide()

        // This local shadows the recyclerView field: padding is applied to dataView's recycler
        // view, but the layout animation below is scheduled on the field, found by its own id.
        val recyclerView = dataView.recyclerView.apply {
            show()
        }

        conversationsAdapter.clear()

        if (!state.hasMoreItems) {
            moreItemsScrollListener.setNoMoreItems()
        }

        val padding = recyclerView.resources.getDimensionPixelSize(R.dimen.hs_beacon_material_spacing_big)
        recyclerView.setPadding(padding, padding, padding, padding)
        conversationsAdapter.addItems(state.items)
        dataView.showList()

        this.recyclerView.scheduleLayoutAnimation()

        setFabHidden(state.hideFab)
    }

    private fun setFabHidden(hidden: Boolean) {
        if (hidden) {
            messageFab.hide()
        } else {
            messageFab.show()
        }
    }

    private fun showEmailPrompt() {
        emailPrompt.show()
        dataView.hide()
    }

    private fun showMissingEmail() {
        emailPrompt.renderMissingEmail()
    }

    private fun showInvalidEmail() {
        emailPrompt.renderInvalidEmail()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_conversations)

        setupToolbar()
        setupViews()
        handleRootExtra()
        bindObservers()

        // Only a fresh start triggers a fetch. A recreated activity issues no Refresh and relies
        // on the observer bound above.
        if (savedInstanceState == null) {
            refreshConversations()
        }
    }

    override fun updateTitle() {
        title = strings().conversationsTitle()
    }

    override fun onDestroy() {
        // The scroll listener is detached so the recycler view stops calling back into the
        // destroyed activity.
        recyclerView.removeOnScrollListener(moreItemsScrollListener)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A successful result for request code 100 reloads the list so that changes made in the
        // launched screen show up.
        if (requestCode == 100 &&
            resultCode == Activity.RESULT_OK
        ) {
            refreshConversations()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Up navigation and the close item are consumed here and return true, and any other item goes
     * to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        return when {
            id == android.R.id.home -> {
                handleUpFromSecondary()
                true
            }
            id == R.id.menu_close -> {
                closeBeacon()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun openConversation(preview: BeaconConversationPreview) =
        BeaconConversationActivity.open(this, preview)

    companion object {

        fun launch(context: Context) {
            val intent = Intent(context, BeaconConversationsActivity::class.java)
            context.startActivity(intent)
        }

        // The extra set here makes handleRootExtra call setAsRootActivity in the new activity.
        fun launchAsRoot(context: Context) {
            val intent = Intent(context, BeaconConversationsActivity::class.java)
            intent.putExtra("com.melvinia.beacon.uiSEND_MESSAGE_ACTIVITY_IS_ROOT_KEY", true)
            context.startActivity(intent)
        }

        // Starts the screen with request code 1005, so the caller's onActivityResult must check
        // that code.
        fun launchForResult(activity: Activity) {
            val intent = Intent(activity, BeaconConversationsActivity::class.java)
            activity.startActivityForResult(intent, 1005)
        }
    }
}
