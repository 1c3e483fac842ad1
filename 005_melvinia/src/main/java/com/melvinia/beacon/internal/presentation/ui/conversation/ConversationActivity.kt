/*
 * Shows one conversation's threads in a reversed list, sends user actions to a state store as
 * ConversationAction objects, and draws what the store sends back through renderState and
 * handleEvent. onCreate builds the views and starts observing the store. onResume asks for the
 * conversation only when the adapter is empty and no request is pending. Scrolling near the end
 * asks for more pages, and threads that scroll into view with customerViewed false are reported as
 * read. Results from the reply screen either reload the conversation or switch which reply button
 * shows. setupViews must run before any request, because it assigns the lateinit scroll listener
 * that later steps use.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.core.event.ConversationAction
import com.melvinia.beacon.internal.core.event.ConversationResult
import com.melvinia.beacon.state.ConversationUi
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.presentation.common.BaseActivity
import com.melvinia.beacon.internal.presentation.common.scroll.EndlessScrollListener
import com.melvinia.beacon.internal.presentation.common.scroll.ItemVisibilityListener
import com.melvinia.beacon.internal.presentation.common.scroll.ShadowScrollListener
import com.melvinia.beacon.internal.presentation.common.widget.recyclerview.HideLastDividerVerticalItemDecoration
import com.melvinia.beacon.internal.presentation.common.widget.refreshlayout.ViewDelegate
import com.melvinia.beacon.internal.presentation.extensions.openFile
import com.melvinia.beacon.internal.presentation.extensions.views.applyBeaconColor
import com.melvinia.beacon.internal.presentation.extensions.views.finishWithResult
import com.melvinia.beacon.internal.presentation.extensions.views.getIntentStringExtra
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.hideKeyboard
import com.melvinia.beacon.internal.presentation.extensions.views.showOrHide
import com.melvinia.beacon.internal.presentation.extensions.views.snack
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyActivity
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_conversation.*
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named
import java.io.File

internal class ConversationActivity : BaseActivity() {

    /**
     * Resolved through Koin under the "conversation" qualifier, with no locking, on first access.
     * That first access is the observe call in onCreate.
     */
    override val stateStore: LegacyViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel<LegacyViewModel>(qualifier = named("conversation"))
    }

    /**
     * Set in requestConversation and cleared only by renderConversation or renderError. This stops
     * onResume from sending a second initial request while one is still pending.
     */
    private var loadingMore = false
    /**
     * Assigned in setupViews. Any use before onCreate has run would throw.
     */
    private lateinit var moreItemsScrollListener: EndlessScrollListener
    /**
     * Read from the launching intent on every access, under the same key that launch and
     * createIntent write.
     */
    private val messageId: String
        get() = getIntentStringExtra("com.melvinia.beacon.ui.EXTRA_MESSAGE")

    /**
     * The list adapter, built lazily. Its callbacks turn attachment taps, link taps and item
     * insertions into store actions. An insertion changes the adapter first and then reports
     * ItemsInserted.
     */
    private val viewModel: ConversationAdapter by lazy {
        ConversationAdapter(
            conversationId = messageId,
            openAttachment = { attachment, conversationId ->
                stateStore.dispatch(ConversationAction.DownloadThreadAttachment(conversationId, attachment))
            },
            insertItems = { position, items ->
                viewModel.insertItemsAt(position, items)
                stateStore.dispatch(ConversationAction.ItemsInserted)
            },
            stringResolver = stringResolver,
            openUrlAction = { url, linkedArticleIds ->
                stateStore.dispatch(ConversationAction.LinkClicked(url, linkedArticleIds))
            }
        )
    }

    companion object {
        /**
         * Passes only the preview's id and starts for a result with request code 100.
         */
        fun launch(context: Activity, message: ConversationPreviewApi) {
            val intent = Intent(context, ConversationActivity::class.java)
            intent.putExtra("com.melvinia.beacon.ui.EXTRA_MESSAGE", message.id)
            context.startActivityForResult(intent, 100)
        }

        /**
         * FLAG_ACTIVITY_CLEAR_TOP reuses an instance already in the task and closes the activities
         * above it, instead of stacking a second copy.
         */
        fun createIntent(context: Context, conversationId: String): Intent {
            val intent = Intent(context, ConversationActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("com.melvinia.beacon.ui.EXTRA_MESSAGE", conversationId)
            return intent
        }
    }

    /**
     * Replaces the whole contents: reset clears the adapter before the restored items are
     * appended.
     */
    private fun setItems(items: List<ConversationItem>) {
        viewModel.reset()
        viewModel.addItems(items)
    }

    private fun loadInitialIfEmpty() {
        if (viewModel.items.isEmpty() && !loadingMore) {
            requestConversation()
        }
    }

    /**
     * With an empty id there is nothing to fetch, so the screen closes.
     */
    private fun requestConversation() {
        if (messageId.isEmpty()) {
            finish()
        } else {
            // Marks the request as pending and tells the scroll listener a load has begun before
            // dispatching. This happens before any result can arrive.
            loadingMore = true
            moreItemsScrollListener.beginLoad()
            stateStore.dispatch(ConversationAction.GetConversation(messageId))
        }
    }

    private fun requestItemDetail(page: Int) {
        stateStore.dispatch(ConversationAction.GetMoreConversationThreads(messageId, page))
    }

    private fun openAttachment(file: File) {
        openFile(file) { exception ->
            when (exception) {
                is ActivityNotFoundException ->
                    conversationDataView.snack(stringResolver.errorOpenActivityNotFound)

                else -> conversationDataView.snack(stringResolver.errorOpenUnknown)
            }
        }
    }

    private fun setupViews() {
        conversationRefreshLayout.apply {
            setOnRefreshListener { requestConversation() }
            setViewDelegate(object : ViewDelegate {
                override fun isReadyForPull(): Boolean {
                    return conversationDataView.canScroll()
                }
            })
            setColorSchemeColors(beaconColors.primaryColor)
        }

        conversationDataView.bindAdapter(viewModel)

        conversationDataView.recyclerView.apply {
            // Assumes the layout from the XML uses a LinearLayoutManager. Any other manager would
            // fail this cast.
            val manager = layoutManager as LinearLayoutManager
            manager.stackFromEnd = true
            // With reverseLayout, position 0 sits at the bottom edge, so older pages load as the
            // user scrolls up.
            manager.reverseLayout = true

            // The page number comes from the listener and goes straight into
            // GetMoreConversationThreads.
            moreItemsScrollListener = object : EndlessScrollListener(manager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                    requestItemDetail(page)
                }
            }

            isClickable = false
            addOnScrollListener(moreItemsScrollListener)

            // Rows that are not ThreadItems resolve to null. They are skipped because of the true
            // default, as are threads already customerViewed. Each remaining thread's id goes to
            // requestArticle, which dispatches ThreadRead.
            addOnScrollListener(object : ItemVisibilityListener(manager) {
                private val threadAt = { position: Int ->
                    viewModel.getItemAt(position) as? ConversationItem.ThreadItem
                }

                override fun shouldSkip(position: Int): Boolean =
                    threadAt(position)?.item?.customerViewed ?: true

                override fun keyAt(position: Int): String =
                    threadAt(position)?.item?.id.orEmpty()

                override fun report(position: Int, id: String) {
                    requestArticle(id)
                }
            })

            addOnScrollListener(
                ShadowScrollListener(conversationScrollableContentShadow)
            )

            layoutAnimation = null

            // The horizontal inset comes from a dimension resource so dividers line up with the
            // row content.
            addItemDecoration(object : HideLastDividerVerticalItemDecoration(this@apply.context) {
                override fun shouldHideDividersForItemAt(position: Int): Boolean {
                    // Show-more rows draw no divider.
                    return viewModel.getItemAt(position) is ConversationItem.ShowMoreItem
                }
            }.apply {
                horizontalSpacing = resources.getDimensionPixelSize(R.dimen.hs_beacon_conversation_divider_horizontal_spacing)
            })
        }

        conversationOpenReplyButton.applyBeaconColor(beaconColors)
    }

    private fun setupClickListeners() {
        // Closing and pressing back both finish with RESULT_OK.
        conversationCloseImage.setOnClickListener { finishWithResult(Activity.RESULT_OK) }
        conversationOpenReplyButton.setOnClickListener { openReply() }
        conversationOpenDraftReplyButton.setOnClickListener { openReply() }
    }

    private fun openArticle(articleId: String) {
        startActivity(ArticleActivity.createIntent(this, articleId))
    }

    private fun showMessage(attachmentName: String) {
        conversationDataView.recyclerView.snack(stringResolver.getDownloadingAttachmentMessage(attachmentName))
    }

    private fun showErrorMessage(attachmentName: String) {
        conversationDataView.recyclerView.snack(stringResolver.getDownloadingAttachmentError(attachmentName))
    }

    /**
     * Runs on ViewStateFailure: it hides the loading row and shows the errorLoadingMore message.
     */
    private fun showNoMoreItems() {
        // The listener is reset so a later scroll can request a page again after the failure.
        viewModel.setLoadingVisible(false)
        moreItemsScrollListener.reset()
        conversationDataView.recyclerView.snack(stringResolver.errorLoadingMore)
    }

    /**
     * Runs on ViewState.Loaded and turns the loading row on.
     */
    private fun resetItems() {
        viewModel.setLoadingVisible(true)
    }

    /**
     * Hides the loading row and resets the listener. It marks the end of paging only when
     * hasMoreThreads is false, then appends the new threads after the existing ones.
     */
    private fun renderMoreThreads(result: ConversationResult.MoreThreads) {
        viewModel.setLoadingVisible(false)
        moreItemsScrollListener.reset()
        if (!result.hasMoreThreads) {
            moreItemsScrollListener.markNoMorePages()
        }
        viewModel.addItems(result.threads)
    }

    /**
     * Clears the pending flag and the refresh spinner, then replaces the list with submitList.
     * This differs from setItems, which is used for restored state.
     */
    private fun renderConversation(conversation: ConversationUi) {
        initViews()
        loadingMore = false
        conversationRefreshLayout.isRefreshing = false
        conversationTitle.text = conversation.subject

        if (!conversation.hasMoreThreads) {
            moreItemsScrollListener.markNoMorePages()
        }

        viewModel.apply {
            setLinkedArticleIds(conversation.linkedArticleIds)
            submitList(conversation.threads)
        }
        conversationDataView.showList()

        // Position 0 is the bottom row here, so this jumps to the bottom of the list. The shadow
        // is hidden because the list now sits at that edge.
        if (viewModel.itemCount > 0) {
            conversationDataView.recyclerView.scrollToPosition(0)
            conversationScrollableContentShadow.hide()
        }

        updateReplyButtons(conversation.hasDraft)
    }

    /**
     * Exactly one of the two buttons is visible. For example, hasDraft true shows continue-editing
     * and hides add-reply.
     */
    private fun updateReplyButtons(hasDraft: Boolean) {
        conversationOpenDraftReplyButton.showOrHide(hasDraft)
        conversationOpenReplyButton.showOrHide(!hasDraft)
    }

    private fun requestArticle(articleId: String) {
        stateStore.dispatch(ConversationAction.ThreadRead(articleId))
    }

    /**
     * During a pull-to-refresh the spinner already shows progress, so the list is not swapped for
     * the loading view.
     */
    private fun showLoadingState() {
        if (!conversationRefreshLayout.isRefreshing) {
            conversationDataView.showLoading()
        }
    }

    /**
     * Clears both loading markers so that the retry action can call requestConversation again.
     * Both reply buttons are hidden while the error shows.
     */
    private fun renderError(error: ConversationResult.ConversationError) {
        conversationRefreshLayout.isRefreshing = false
        loadingMore = false
        conversationDataView.showError(error) { requestConversation() }

        conversationDataView.hideKeyboard()
        conversationOpenReplyButton.hide()
        conversationOpenDraftReplyButton.hide()
    }

    private fun openReply() {
        ComposeReplyActivity.start(this, messageId)
    }

    /**
     * Request code 99 with RESULT_OK means a reply went out.
     */
    private fun isReplySuccess(requestCode: Int, resultCode: Int) =
        requestCode == 99 && resultCode == Activity.RESULT_OK

    // 100: a draft was kept, 101: no draft remains
    private fun isDraftResult(requestCode: Int, resultCode: Int) =
        requestCode == 99 && (resultCode == 100 || resultCode == 101)

    /**
     * Shows a confirmation, then reloads so the new reply appears.
     */
    private fun handleReplySent() {
        conversationDataView.snack(stringResolver.replySentText)
        setResultAndReload()
    }

    /**
     * Sets RESULT_OK for the caller and refetches the conversation through the same path as the
     * initial load.
     */
    private fun setResultAndReload() {
        setResult(Activity.RESULT_OK)
        requestConversation()
    }

    /**
     * Called again from renderConversation, so the button labels are reapplied on each render.
     */
    override fun initViews() {
        conversationOpenReplyButton.text = stringResolver.addReplyText
        conversationOpenDraftReplyButton.text = stringResolver.continueEditingText
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_conversation)
        setupViews()
        setupClickListeners()
        stateStore.observe(this)
    }

    override fun onResume() {
        super.onResume()
        loadInitialIfEmpty()
    }

    /**
     * Stores the adapter items so onRestoreInstanceState can refill the list. Restore runs before
     * onResume, so loadInitialIfEmpty then finds items and sends no request.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList("com.melvinia.beacon.ui.SAVE_CONVERSATION", viewModel.items as ArrayList<out Parcelable>)
        super.onSaveInstanceState(outState)
    }

    /**
     * If nothing was saved under the key, the list is left as it is and onResume loads it.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val items = savedInstanceState.getParcelableArrayList<ConversationItem>("com.melvinia.beacon.ui.SAVE_CONVERSATION")
        if (items != null) {
            setItems(items)
        }
    }

    override fun onBackPressed() {
        finishWithResult(Activity.RESULT_OK)
    }

    /**
     * One-off events from the store: loading markers on the scroll listener, snackbars, and
     * opening an article or a downloaded file.
     */
    override fun handleEvent(event: LegacyEvent) {
        when (event) {
            is ConversationEvent.ShowLoadingMore -> moreItemsScrollListener.setLoadingMore(true)
            is ConversationEvent.HideLoadingMore -> moreItemsScrollListener.setLoadingMore(false)
            is ConversationEvent.ShowMessage -> showMessage(event.value)
            is ConversationEvent.ShowErrorMessage -> showErrorMessage(event.value)
            is ConversationEvent.OpenArticle -> openArticle(event.value)
            is ConversationEvent.OpenAttachment -> openAttachment(event.value)
        }
    }

    /**
     * Maps each store state to a single render step. A failure is treated as a failed page load,
     * not a failed conversation load.
     */
    override fun renderState(state: ViewState) {
        when (state) {
            is ConversationResult.Conversation -> renderConversation(state.conversation)
            is ConversationResult.MoreThreads -> renderMoreThreads(state)
            is ConversationResult.ConversationError -> renderError(state)
            is ViewState.Loading -> showLoadingState()
            is ViewState.Loaded -> resetItems()
            is ViewState.ViewStateFailure -> showNoMoreItems()
        }
    }

    /**
     * Example: requestCode 99 with resultCode 101 is not RESULT_OK, so it falls to the second
     * branch. updateReplyButtons(false) then shows add-reply. Any other pair goes to the
     * superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            isReplySuccess(requestCode, resultCode) -> handleReplySent()
            isDraftResult(requestCode, resultCode) -> updateReplyButtons(resultCode == 100)
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
