/*
 * Shows a paged list of previous conversations, plus an email prompt, driven by the view model
 * that Koin registers under "previous_conversations". The view model sends ViewState values to
 * render, which maps each one to a UI routine. User actions go back through dispatchEvent: pull to
 * refresh, scrolling near the end of the list, and email entry. The adapter and the endless scroll
 * listener share the paging state. A refresh clears and resets both before dispatching Refresh.
 * Loaded and MoreItems re-enable loading unless isFinished is true. moreItemsScrollListener is
 * assigned only in setupRecyclerView, which runs in onCreate, so any render path that touches it
 * needs onCreate to have run first.
 */
package com.melvinia.beacon.internal.presentation.ui.conversations

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import b0.BaseActivity
import c0.EndlessScrollListener
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.presentation.common.widget.ListPaddingDecoration
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity
import com.melvinia.beacon.ui.R
import e0.hide
import e0.hideKeyboard
import e0.show
import e0.showSnackbar
import h0.ConversationsEvent
import h0.ConversationsViewState
import h0.EmailPromptEvent
import i0.BaseViewModel
import i0.ConversationEvent
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named
import w0.ConversationAdapter
import z0.ConversationsBinding
import kotlin.LazyThreadSafetyMode

internal class ConversationsActivity : BaseActivity() {

    /**
     * Inflated on first access, which is setContentView in onCreate; LazyThreadSafetyMode.NONE
     * skips locking, so this must not be first read from two threads at once.
     */
    private val binding: ConversationsBinding by lazy(LazyThreadSafetyMode.NONE) {
        ConversationsBinding.inflate(layoutInflater)
    }
    /**
     * Koin resolves the BaseViewModel binding registered under the "previous_conversations"
     * qualifier, not an unqualified one.
     */
    override val viewModel: BaseViewModel by viewModel(
        qualifier = named("previous_conversations")
    )
    /**
     * Built on first use; tapping a row passes that row's ConversationPreviewApi to
     * openConversation.
     */
    private val adapter: ConversationAdapter by lazy {
        ConversationAdapter(
            {
                openConversation(it)
            },
            stringResolver()
        )
    }

    /**
     * Reading this before setupRecyclerView assigns it throws
     * UninitializedPropertyAccessException; refreshConversations, onDestroy and the paging
     * handlers all read it.
     */
    private lateinit var moreItemsScrollListener: EndlessScrollListener

    companion object Launcher {

        /**
         * Unlike start, this sets FLAG_ACTIVITY_CLEAR_TOP, so if an instance is already in the
         * task, the activities above it are finished.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, ConversationsActivity::class.java
            ).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        }

        fun start(context: Context) {
            context.startActivity(Intent(context, ConversationsActivity::class.java))
        }

        /**
         * Uses request code 1005; the result is delivered to the calling activity's
         * onActivityResult.
         */
        fun startForResult(activity: Activity) {
            activity.startActivityForResult(
                Intent(activity, ConversationsActivity::class.java),
                1005
            )
        }
    }

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // setupRecyclerView must finish before any render call that resets, stops or re-enables
        // the scroll listener.
        setupToolbar()
        setupRecyclerView()

        // The prompt hands the typed address to onEmailAdded.
        binding.emailPrompt.setListener(::onEmailAdded)
    }

    override fun render(state: ViewState) {
        // ViewState.Initial is what triggers the first load, through refreshConversations.
        when (state) {
            is ConversationsViewState.Loaded -> handleLoaded(state)
            is ConversationsViewState.Empty -> showEmpty()
            is ConversationsViewState.MoreItems -> renderMoreItems(state)
            is ConversationsViewState.ContentState -> showContentState()
            is ConversationsViewState.MissingEmail -> handleNewConversation()
            is ConversationsViewState.InvalidEmail -> showInvalidEmail()
            is ViewState.Loading -> showLoading()
            is ViewState.LoadingMore -> showLoadingMore()
            is ViewState.LoadMoreError -> showLoadMoreError()
            is ViewState.Error -> showError(state)
            is ViewState.Initial -> refreshConversations()
        }
    }

    override fun handleEvent(event: ConversationEvent) {
        // This screen reacts to no one-off events
    }

    override fun updateTitle() {
        // Called again on every Loaded state, so the title is refreshed after each load.
        title = stringResolver().previousConversationsTitle()
    }

    override fun onDestroy() {
        // Detached before super.onDestroy so the RecyclerView no longer holds the listener.
        binding.conversationsDataView.recyclerView.removeOnScrollListener(moreItemsScrollListener)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 100 with RESULT_OK reloads the list; every result still goes on to
        // super.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            refreshConversations()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)

        // Returns whatever the base class decides after the quit menu is added.
        return super.onCreateOptionsMenu(menu)
    }
    //endregion

    //region UI elements and actions
    private fun refreshConversations() {

        // The adapter is emptied and the listener reset before Refresh is dispatched, so the new
        // load starts from an empty list and a cleared paging state.
        adapter.clear()
        moreItemsScrollListener.reset()
        viewModel.dispatchEvent(ConversationsEvent.Refresh)
    }

    private fun onEmailAdded(emailAddress: String) {
        // The keyboard is hidden before the address is dispatched.
        binding.emailPrompt.hideKeyboard()
        viewModel.dispatchEvent(EmailPromptEvent.EmailAdded(emailAddress))
    }

    private fun setupRecyclerView() {
        binding.refreshLayout.apply {
            // Pull to refresh goes through the same path as the error retry and the Initial state.
            setOnRefreshListener(::refreshConversations)
            setViewDelegate(RefreshViewDelegate(this@ConversationsActivity))
            setColorSchemeColors(beaconColors().primaryColor())
        }

        binding.conversationsDataView.apply {
            // Adds a gap between cards plus extra margin above the first card and below the last
            // one.
            val paddingDecoration = ListPaddingDecoration(
                context,
                R.dimen.hs_beacon_card_list_item_gap,
                R.dimen.hs_beacon_card_list_first_item_top_margin,
                R.dimen.hs_beacon_card_list_last_item_bottom_margin
            )

            recyclerView.addItemDecoration(paddingDecoration)

            bindAdapter(adapter)
        }

        // The cast requires that the data view's RecyclerView already has a LinearLayoutManager;
        // any other manager throws ClassCastException.
        val linearLayoutManager = binding.conversationsDataView.recyclerView.layoutManager as LinearLayoutManager
        moreItemsScrollListener = object : EndlessScrollListener(linearLayoutManager) {
            // The listener's page number is passed through unchanged as LoadPage(page).
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                viewModel.dispatchEvent(
                    ConversationsEvent.LoadPage(page)
                )
            }
        }
        binding.conversationsDataView.recyclerView.addOnScrollListener(moreItemsScrollListener)
    }

    private fun showLoadingMore() {
        adapter.showLoadingMore()
    }

    private fun showError(state: ViewState.Error) {
        // Stops the pull-to-refresh spinner so it does not stay visible over the error.
        binding.refreshLayout.isRefreshing = false
        binding.emailPrompt.hideKeyboard()
        binding.emailPrompt.hide()

        // The retry action runs a full refresh, clearing the list and the paging state.
        binding.conversationsDataView.showError(state) {
            refreshConversations()
        }
    }

    private fun handleLoaded(state: ConversationsViewState.Loaded) {
        updateTitle()
        binding.refreshLayout.isRefreshing = false
        binding.emailPrompt.hide()
        binding.conversationsDataView.recyclerView.show()

        // enableLoadMore is called only while isFinished is false; a finished result leaves it
        // uncalled.
        if (!state.isFinished) {
            moreItemsScrollListener.enableLoadMore()
        }
        // The whole item list from the state is handed to the adapter in one call.
        adapter.submitList(state.items)
        binding.conversationsDataView.showList()
        binding.conversationsDataView.recyclerView.scheduleLayoutAnimation()
    }

    private fun showLoading() {
        // If pull to refresh already shows its spinner, the full-screen loading view is skipped so
        // only one indicator appears.
        if (!binding.refreshLayout.isRefreshing) {
            binding.conversationsDataView.showLoading()
        }

        binding.emailPrompt.hide()
    }

    private fun showLoadMoreError() {
        // Clears the footer and the listener's loading state; items already listed stay in place
        // under the snackbar.
        adapter.setLoadingMore(false)
        moreItemsScrollListener.stopLoading()

        binding.conversationsDataView.recyclerView.showSnackbar(getString(R.string.hs_beacon_error_loading_more))
    }

    private fun renderMoreItems(state: ConversationsViewState.MoreItems) {
        // First the footer and the listener are cleared, then paging is re-enabled unless
        // finished, then the footer is set from isLoadingMore. For example, isFinished=false with
        // isLoadingMore=false leaves paging enabled and no footer.
        adapter.setLoadingMore(false)
        moreItemsScrollListener.stopLoading()

        if (!state.isFinished) {
            moreItemsScrollListener.enableLoadMore()
        }
        adapter.setLoadingMore(state.isLoadingMore)
    }

    private fun showEmpty() {
        binding.conversationsDataView.showEmpty(
            stringResolver().conversationsEmptyTitle(),
            stringResolver().conversationsEmptyText()
        )
    }

    private fun handleNewConversation() {
        // A missing or an invalid email both show the prompt and hide the list, and the prompt
        // then renders the matching message.
        showContentState()
        binding.emailPrompt.renderMissingEmail()
    }

    private fun showInvalidEmail() {
        showContentState()
        binding.emailPrompt.renderInvalidEmail()
    }

    private fun showContentState() {
        binding.emailPrompt.show()
        binding.conversationsDataView.hide()
    }

    private fun openConversation(message: ConversationPreviewApi) {
        ConversationActivity.start(this, message)
    }
    //endregion
}
