/*
 * Shows a paged list of previous conversations, with an email prompt that appears when no email
 * has been given yet. Pull-to-refresh, endless scrolling, email entry and error retry each turn
 * into a `stateStore.dispatch` action. The view model answers through `renderState`, which picks
 * one render path for each state type. The adapter and `moreItemsScrollListener` share the paging
 * state: a full reload clears the adapter and calls `beginLoad` before it dispatches, and each
 * page result or failure calls `reset` so that scrolling can trigger the next load.
 */
package com.melvinia.beacon.internal.presentation.ui.conversations

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.core.event.AuthAction
import com.melvinia.beacon.internal.core.event.ConversationsResult
import com.melvinia.beacon.internal.core.event.PageAction
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.presentation.common.BaseActivity
import com.melvinia.beacon.internal.presentation.common.scroll.EndlessScrollListener
import com.melvinia.beacon.internal.presentation.common.widget.ListPaddingDecoration
import com.melvinia.beacon.internal.presentation.common.widget.refreshlayout.ViewDelegate
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.hideKeyboard
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.extensions.views.snack
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_conversations.*
import kotlinx.android.synthetic.main.hs_beacon_activity_conversations.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class ConversationsActivity : BaseActivity() {

    override val stateStore: LegacyViewModel by viewModel(named("previous_conversations"))
    /**
     * Built lazily, so `stringResolver` is first read when `setupViews` binds the adapter during
     * `onCreate`. Tapping a preview opens that conversation.
     */
    private val adapter: ConversationPreviewAdapter by lazy {
        ConversationPreviewAdapter({
            openConversation(it)
        }, stringResolver)
    }

    /**
     * Assigned in `setupViews`. Any path that uses it before `onCreate` has run throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var moreItemsScrollListener: EndlessScrollListener

    companion object {

        fun createIntent(context: Context): Intent {
            val intent = Intent(context, ConversationsActivity::class.java)
            // `FLAG_ACTIVITY_CLEAR_TOP` finishes the activities above an existing instance in the
            // task, so that instance comes back to the top. `start` and `startForResult` do not
            // set this flag.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            return intent
        }

        fun start(context: Context) {
            context.startActivity(Intent(context, ConversationsActivity::class.java))
        }

        fun startForResult(activity: Activity) {
            // The caller receives request code 1005 in its own `onActivityResult`. This differs
            // from code 100, which this class checks for itself.
            activity.startActivityForResult(
                Intent(activity, ConversationsActivity::class.java),
                1005
            )
        }
    }

    /**
     * Runs a full reload in this order: drop the old items, put the scroll listener into its
     * loading state, then request the first page. It is reached from pull-to-refresh, retry,
     * `ViewState.Idle` and a successful result for request 100.
     */
    private fun showMessages() {
        adapter.clearItems()
        moreItemsScrollListener.beginLoad()
        stateStore.dispatch(PageAction.Empty)
    }

    /**
     * Hides the keyboard before the login action so the result screen is not covered.
     */
    private fun onEmailAdded(email: String) {
        emailPrompt.hideKeyboard()
        stateStore.dispatch(AuthAction.Login(email))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_conversations)
        setupBackNavigation()
        setupViews()

        emailPrompt.setListener(::onEmailAdded)
    }

    override fun initViews() {
        title = stringResolver.previousMessagesText
    }

    private fun setupViews() {
        conversationsRefreshLayout.setOnRefreshListener(::showMessages)
        conversationsRefreshLayout.setViewDelegate(object : ViewDelegate {
            override fun isReadyForPull(): Boolean {
                return conversationsDataView.canScroll()
            }
        })
        val color: Int = beaconColors.primaryColor
        // Spreads a one-element array into the vararg, so the refresh spinner uses only the
        // primary color.
        conversationsRefreshLayout.setColorSchemeColors(*intArrayOf(color))
        conversationsDataView.recyclerView.addItemDecoration(
            ListPaddingDecoration(
                conversationsDataView.context,
                R.dimen.hs_beacon_card_list_item_gap,
                R.dimen.hs_beacon_card_list_first_item_top_margin,
                R.dimen.hs_beacon_card_list_last_item_bottom_margin
            )
        )
        conversationsDataView.bindAdapter(adapter)
        // This cast needs the recycler view to already have a `LinearLayoutManager`; with any
        // other manager, or with none, the cast throws.
        moreItemsScrollListener = object : EndlessScrollListener(conversationsDataView.recyclerView.layoutManager as LinearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // The listener works out the page number, and it is passed on unchanged as
                // `PageAction.LoadPage(page)`.
                stateStore.dispatch(PageAction.LoadPage(page))
            }
        }
        conversationsDataView.recyclerView.addOnScrollListener(moreItemsScrollListener)
    }

    override fun onDestroy() {
        // Detaches the listener before the activity is destroyed, because the anonymous listener
        // keeps a reference to this activity.
        conversationsDataView.recyclerView.removeOnScrollListener(moreItemsScrollListener)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request 100 with `RESULT_OK` reloads the list. Any other result goes straight to
        // `super`.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            showMessages()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * `LegacyEvent` values are ignored; all UI changes come through `renderState`.
     */
    override fun handleEvent(event: LegacyEvent) {
    }

    private fun openConversation(api: ConversationPreviewApi) {
        ConversationActivity.launch(this, api)
    }

    override fun renderState(state: ViewState) {
        // Kotlin checks these branches in order, and the first type that matches wins.
        // `ConversationsResult.Loading` hides the list and shows the email prompt, while
        // `ViewState.Loading` shows a spinner instead.
        when (state) {
            is ConversationsResult.Conversations -> renderConversations(state)
            is ConversationsResult.Empty -> showEmpty()
            is ConversationsResult.MoreConversations -> renderMoreConversations(state)
            is ConversationsResult.Loading -> hideContent()
            is ConversationsResult.Idle -> showMissingEmail()
            is ConversationsResult.Failed -> showInvalidEmail()
            is ViewState.Loading -> showLoading()
            is ViewState.Loaded -> showContentState()
            is ViewState.ViewStateFailure -> showLoadMoreError()
            is ViewState.ViewStateError -> showError(state)
            is ViewState.Idle -> showMessages()
        }
    }

    private fun showContentState() {
        adapter.showContent()
    }

    /**
     * Stops the pull-to-refresh spinner and removes the prompt so the error view stands alone. The
     * retry action runs a full reload through `showMessages`.
     */
    private fun showError(error: ViewState.ViewStateError) {
        conversationsRefreshLayout.isRefreshing = false
        emailPrompt.hideKeyboard()
        emailPrompt.hide()
        conversationsDataView.showError(error) {
            showMessages()
        }
    }

    /**
     * Skips the data view's own spinner while pull-to-refresh already shows one, so two loading
     * indicators never appear together.
     */
    private fun showLoading() {
        if (!conversationsRefreshLayout.isRefreshing) {
            conversationsDataView.showLoading()
        }
        emailPrompt.hide()
    }

    /**
     * Only the extra page failed, so the items already shown stay in place. `reset` lets the same
     * scroll position ask for that page again.
     */
    private fun showLoadMoreError() {
        adapter.setLoadingMore(false)
        moreItemsScrollListener.reset()
        conversationsDataView.recyclerView.snack(getString(R.string.hs_beacon_error_loading_more))
    }

    /**
     * `markNoMorePages` runs after `reset`, so a final page leaves the listener stopped instead of
     * armed. New items are added after the existing ones.
     */
    private fun renderMoreConversations(state: ConversationsResult.MoreConversations) {
        adapter.setLoadingMore(false)
        moreItemsScrollListener.reset()
        if (!state.hasMorePages) {
            moreItemsScrollListener.markNoMorePages()
        }
        adapter.appendItems(state.convos)
    }

    private fun showEmpty() {
        conversationsDataView.showEmpty(
            stringResolver.nothingFoundText,
            stringResolver.noPreviousMessagesFound
        )
    }

    /**
     * `initViews` restores the title. `submitList` replaces the adapter's contents, unlike
     * `appendItems` in `renderMoreConversations`.
     */
    private fun renderConversations(state: ConversationsResult.Conversations) {
        initViews()
        conversationsRefreshLayout.isRefreshing = false
        emailPrompt.hide()
        val conversationsRecyclerView = conversationsDataView.recyclerView
        conversationsRecyclerView.show()
        if (!state.hasMorePages) {
            moreItemsScrollListener.markNoMorePages()
        }
        adapter.submitList(state.convos)
        conversationsDataView.showList()
        conversationsRecyclerView.scheduleLayoutAnimation()
    }

    /**
     * Shared by the loading, idle and failed results: the email prompt takes the place of the
     * list.
     */
    private fun hideContent() {
        emailPrompt.show()
        conversationsDataView.hide()
    }

    private fun showMissingEmail() {
        hideContent()
        emailPrompt.renderMissingEmail()
    }

    private fun showInvalidEmail() {
        hideContent()
        emailPrompt.renderInvalidEmail()
    }
}
