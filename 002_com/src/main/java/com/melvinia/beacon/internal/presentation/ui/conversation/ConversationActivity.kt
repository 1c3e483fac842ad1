/*
 * Shows one conversation's threads in a bottom-anchored list, pages in more threads on scroll, and
 * opens attachments, linked articles and the reply composer. The conversation id comes from an
 * intent extra. Every request goes to the view model as a ConversationAction, and replies arrive
 * through handleState for screen states and handleEvent for one-off events. The lateinit
 * moreItemsScrollListener and the isLoadingMore flag are shared by all loading paths: loadMore
 * sets them up, and the loaded, cards and error handlers update or clear them. Adapter items are
 * kept in the instance state bundle so a restored screen skips the first load.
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
import b0.BaseActivity
import c0.EndlessScrollListener
import c0.ScrollShadowListener
import c0.ThreadScrollListener
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.presentation.common.widget.recyclerview.HideLastDividerVerticalItemDecoration
import com.melvinia.beacon.internal.presentation.common.widget.refreshlayout.ViewDelegate
import com.melvinia.beacon.internal.presentation.extensions.openFile
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyActivity
import com.melvinia.beacon.ui.R
import e0.ActivityUtils
import e0.hide
import e0.setCompoundDrawableStyleColor
import e0.setVisible
import e0.show
import e0.showMessage
import g0.ConversationUiModel
import h0.ConversationAction
import h0.ConversationState
import i0.BaseViewModel
import i0.ConversationEvent
import java.io.File
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named
import z0.ConversationBinding

/**
 * Relies on BaseActivity to call handleState and handleEvent once viewModel.subscribe has run, and
 * to supply stringResolver and beaconColors.
 */
internal class ConversationActivity : BaseActivity() {

    /**
     * Resolved through Koin under the "conversation" qualifier; typed as BaseViewModel, so every
     * call goes through interpret or subscribe.
     */
    override val viewModel: BaseViewModel by viewModel(named("conversation"))
    /**
     * Inflated once, on first use; NONE skips synchronization, so it relies on being read from a
     * single thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ConversationBinding.inflate(layoutInflater) }
    /**
     * Built lazily with the conversation id read at that moment. The itemsLoaded callback inserts
     * the given items at the given position, then reports ConversationAction.ItemsLoaded.
     */
    private val adapter: ConversationListAdapter by lazy {
        ConversationListAdapter(
            conversationId = extraMessage,
            sendAttachment = { item, conversationId ->
                viewModel.interpret(ConversationAction.SendAttachment(conversationId, item))
            },
            itemsLoaded = { position, items ->
                adapter.insertItems(position, items)
                viewModel.interpret(ConversationAction.ItemsLoaded)
            },
            stringResolver = stringResolver,
            openLink = { url, articleIds ->
                viewModel.interpret(ConversationAction.OpenLink(url, articleIds))
            }
        )
    }

    /**
     * Assigned in setUpList during onCreate; any loading path that runs earlier would throw.
     */
    private lateinit var moreItemsScrollListener: EndlessScrollListener
    /**
     * True from loadMore until handleLoaded or handleError clears it, so onResume does not start a
     * second full load while one is running.
     */
    private var isLoadingMore = false
    /**
     * Re-reads the intent extra on every access instead of caching it.
     */
    private val extraMessage
        get() = ActivityUtils.stringExtra(this, EXTRA_MESSAGE)

    /**
     * Clearing first keeps restored items from being appended after items that are already
     * present.
     */
    private fun replaceThreads(threads: List<ConversationListItem>) {
        adapter.clear()
        adapter.addItems(threads)
    }

    /**
     * Runs on every resume. When onRestoreInstanceState has put back, say, 5 items, the list is
     * not empty and no request is sent.
     */
    private fun loadIfEmpty() {
        if (adapter.items.isEmpty() && !isLoadingMore) {
            loadMore()
        }
    }

    /**
     * With an empty id there is nothing to load, so the screen closes. Otherwise resetState clears
     * the paging state of the endless listener before the full reload.
     */
    private fun loadMore() {
        if (extraMessage.isEmpty()) {
            finish()
        } else {
            isLoadingMore = true
            moreItemsScrollListener.resetState()
            viewModel.interpret(ConversationAction.LoadConversations(extraMessage))
        }
    }

    /**
     * The page number is the one EndlessScrollListener passes to onLoadMore.
     */
    private fun loadPage(page: Int) {
        viewModel.interpret(ConversationAction.LoadPage(extraMessage, page))
    }

    /**
     * openFile reports failures through the callback. ActivityNotFoundException means no installed
     * app accepted the file, so that case gets its own message.
     */
    private fun openAttachment(downloadedFile: File) {
        openFile(
            context = this,
            downloadedFile = downloadedFile,
            error = { error ->
                if (error is ActivityNotFoundException) {
                    binding.conversationDataView.showMessage(stringResolver.attachmentOpenNoAppError)
                } else {
                    binding.conversationDataView.showMessage(stringResolver.attachmentOpenError)
                }
            }
        )
    }

    /**
     * setUpList must come before subscribe, because states delivered after subscribing use the
     * scroll listener it creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setUpList()
        setUpClickListeners()
        viewModel.subscribe(this)
    }

    override fun onResume() {
        super.onResume()
        loadIfEmpty()
    }

    /**
     * Also called from handleLoaded, so the labels are set each time a conversation arrives.
     */
    override fun renderButtonLabels() {
        binding.conversationOpenReplyButton.text = stringResolver.addReply
        binding.conversationOpenDraftReplyButton.text = stringResolver.continueDraft
    }

    /**
     * Stores the current rows so a recreated activity can show them without asking the view model
     * again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList(SAVE_CONTENT, adapter.items as ArrayList<out Parcelable>)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Null when nothing was saved under SAVE_CONTENT; the list is then left alone and onResume
        // loads it.
        val saveContent = savedInstanceState.getParcelableArrayList<ConversationListItem>(SAVE_CONTENT)
        saveContent?.let { replaceThreads(it) }
    }

    /**
     * Closes with RESULT_OK, the same as the back button in setUpClickListeners.
     */
    override fun onBackPressed() {
        ActivityUtils.closeWithResult(this, Activity.RESULT_OK)
    }

    override fun handleEvent(event: ConversationEvent) {
        // Events are one-off: loading-more toggles only the scroll listener, messages go to the
        // recycler view, and open requests start another screen or app.
        when (event) {
            is ConversationViewEvent.ShowLoadingMore -> moreItemsScrollListener.setLoading(true)
            is ConversationViewEvent.HideLoadingMore -> moreItemsScrollListener.setLoading(false)
            is ConversationViewEvent.ShowItems -> binding.conversationDataView.recyclerView.showMessage(stringResolver.genericError)
            is ConversationViewEvent.ShowFileMessage -> binding.conversationDataView.recyclerView.showMessage(stringResolver.fileMessage(event.fileName))
            is ConversationViewEvent.ShowLinkMessage -> binding.conversationDataView.recyclerView.showMessage(stringResolver.linkMessage(event.fileName))
            is ConversationViewEvent.OpenAttachment -> openAttachment(event.file)
            is ConversationViewEvent.OpenArticle -> openArticle(event.articleId)
        }
    }

    override fun handleState(state: ViewState) {
        // States not listed here fall to the empty else branch and are ignored.
        when (state) {
            is ConversationState.ConversationLoaded -> handleLoaded(state.conversation)
            is ConversationState.CardsLoaded -> handleCards(state)
            is ConversationState.LoadError -> handleError(state)
            is ViewState.ShowLoading -> showLoadingState()
            is ViewState.ClearThreads -> adapter.addLoadingItem()
            is ViewState.ShowRefresh -> {
                // Drops the placeholder row and marks the listener loaded, so a later scroll can
                // ask for the page again.
                adapter.removeLoadingItem()
                moreItemsScrollListener.setLoaded()
                binding.conversationDataView.recyclerView.showMessage(stringResolver.loadMoreError)
            }
            else -> {
            }
        }
    }

    private fun showLoadingState() {
        // While pull-to-refresh already shows its spinner, the data view's own loading view is not
        // shown as well.
        if (!binding.conversationSwipeRefreshLayout.isRefreshing) {
            binding.conversationDataView.showLoading()
        }
    }

    private fun handleError(state: ConversationState.LoadError) {
        binding.conversationSwipeRefreshLayout.isRefreshing = false
        isLoadingMore = false
        // The retry action calls loadMore, which sets isLoadingMore and resets paging again.
        binding.conversationDataView.showError(state) { loadMore() }
        binding.conversationDataView.show()
        // Both reply buttons are hidden, because there is no loaded conversation to reply to.
        binding.conversationOpenReplyButton.hide()
        binding.conversationOpenDraftReplyButton.hide()
    }

    private fun handleCards(it: ConversationState.CardsLoaded) {
        // The placeholder row is removed before the new threads are added, so it does not stay
        // among them. setLastPage stops further onLoadMore calls once hasMorePages is false.
        adapter.removeLoadingItem()
        moreItemsScrollListener.setLoaded()
        if (!it.hasMorePages) {
            moreItemsScrollListener.setLastPage()
        }
        adapter.addItems(it.threads)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request 99 is the compose reply screen; 100 means a draft was kept, 101 that it was dropped
        if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
            handleNewConversation()
        } else if (requestCode == 99 && (resultCode == 100 || resultCode == 101)) {
            // Result 100 passes true and shows the draft button; 101 passes false and shows the
            // plain reply button.
            updateReplyButtons(resultCode == 100)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Handles a full load: it ends both refresh indicators, sets the title and marks the last
     * page.
     */
    private fun handleLoaded(conversationUi: ConversationUiModel) {
        renderButtonLabels()
        isLoadingMore = false
        binding.conversationSwipeRefreshLayout.isRefreshing = false
        binding.conversationTitle.text = conversationUi.title
        if (!conversationUi.hasMorePages) {
            moreItemsScrollListener.setLastPage()
        }

        // Linked article ids are set on the adapter before the new list is submitted.
        adapter.updateLinkedArticleIds(conversationUi.linkedArticleIds)
        adapter.submitList(conversationUi.items)
        binding.conversationDataView.showList()

        // With reverseLayout, position 0 sits at the bottom, so this jumps to the bottom edge and
        // hides the top shadow. Nothing happens for an empty list.
        if (adapter.itemCount > 0) {
            binding.conversationDataView.recyclerView.scrollToPosition(0)
            binding.conversationScrollableContentShadow.hide()
        }

        updateReplyButtons(conversationUi.hasDraft)
    }

    /**
     * Exactly one of the two buttons is visible at a time.
     */
    private fun updateReplyButtons(hasDraft: Boolean) {
        binding.conversationOpenDraftReplyButton.setVisible(hasDraft)
        binding.conversationOpenReplyButton.setVisible(!hasDraft)
    }

    private fun openThread(threadId: String) {
        viewModel.interpret(ConversationAction.OpenThread(threadId))
    }

    private fun setUpList() {
        binding.conversationSwipeRefreshLayout.apply {
            setOnRefreshListener { loadMore() }
            setViewDelegate(object : ViewDelegate {
                // A pull only starts a refresh when the data view's canScroll check returns true.
                override fun isReadyForPull(): Boolean {
                    return binding.conversationDataView.canScroll()
                }
            })
            setColorSchemeColors(beaconColors.primaryColor)
        }
        binding.conversationDataView.bindAdapter(adapter)

        val layoutManager = binding.conversationDataView.recyclerView.layoutManager as LinearLayoutManager
        // Together these draw item 0 at the bottom and anchor the list there. Scrolling up reveals
        // higher positions, where EndlessScrollListener triggers loadPage.
        layoutManager.stackFromEnd = true
        layoutManager.reverseLayout = true
        moreItemsScrollListener = object : EndlessScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                loadPage(page)
            }
        }

        binding.conversationDataView.recyclerView.apply {
            isClickable = false
            addOnScrollListener(moreItemsScrollListener)
            addOnScrollListener(object : ThreadScrollListener(layoutManager) {
                override fun isLoadingItem(position: Int): Boolean {
                    // Returns the thread's isRead flag, or true when the row is not a ThreadItem.
                    return threadItemAt(position)?.thread?.isRead ?: true
                }

                override fun getThreadId(position: Int): String {
                    // A row that is not a ThreadItem yields an empty id.
                    return threadItemAt(position)?.thread?.id.orEmpty()
                }

                override fun onThreadSelected(position: Int, id: String) {
                    // The open request goes through the view model; the resulting screen arrives
                    // as an event.
                    openThread(id)
                }

                private fun threadItemAt(position: Int): ConversationListItem.ThreadItem? {
                    return this@ConversationActivity.adapter.itemAt(position) as? ConversationListItem.ThreadItem
                }
            })
            addOnScrollListener(ScrollShadowListener(binding.conversationScrollableContentShadow))
            // Turns off the layout animation for this list.
            layoutAnimation = null
            val dividerItemDecoration = object :
                HideLastDividerVerticalItemDecoration(context) {
                override fun shouldHideDividersForItemAt(position: Int): Boolean {
                    // No divider is drawn for DividerItem rows.
                    return this@ConversationActivity.adapter.itemAt(position) is ConversationListItem.DividerItem
                }
            }.apply {
                val dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.hs_beacon_conversation_divider_horizontal_spacing)

                setHorizontalSpacing(dimensionPixelSize)
            }

            addItemDecoration(dividerItemDecoration)
        }

        binding.conversationOpenReplyButton.setCompoundDrawableStyleColor(beaconColors)
    }

    private fun setUpClickListeners() {
        // Same result as onBackPressed.
        binding.conversationBackButton.setOnClickListener {
            ActivityUtils.closeWithResult(this, Activity.RESULT_OK)
        }
        binding.conversationOpenReplyButton.setOnClickListener { openCompose() }
        binding.conversationOpenDraftReplyButton.setOnClickListener { openCompose() }
    }

    /**
     * Both reply buttons open the same composer for this conversation; its result comes back in
     * onActivityResult.
     */
    private fun openCompose() {
        ComposeReplyActivity.launch(this, extraMessage)
    }

    private fun handleNewConversation() {
        binding.conversationDataView.showMessage(stringResolver.messageSent)
        finishWithResult()
    }

    /**
     * The activity stays open: it sets RESULT_OK for its caller and reloads the conversation
     * through loadMore.
     */
    private fun finishWithResult() {
        setResult(Activity.RESULT_OK)
        loadMore()
    }

    private fun openArticle(articleId: String) {
        startActivity(ArticleActivity.createIntent(this, articleId))
    }

    /**
     * Holds the extra keys and both entry points that put the conversation id under EXTRA_MESSAGE.
     */
    companion object ConversationNavigator {

        private const val EXTRA_MESSAGE = "com.melvinia.beacon.ui.EXTRA_MESSAGE"
        private const val SAVE_CONTENT = "com.melvinia.beacon.ui.SAVE_CONVERSATION"

        /**
         * Started for a result with request code 100, so the launching Activity gets this screen's
         * RESULT_OK back.
         */
        fun launch(context: Activity, message: ConversationPreviewApi) {
            val intent = Intent(context, ConversationActivity::class.java).apply {
                putExtra(EXTRA_MESSAGE, message.id)
            }

            context.startActivityForResult(intent, 100)
        }

        /**
         * Only builds the intent. With CLEAR_TOP, an instance already in the task is brought
         * forward and the activities above it are removed.
         */
        fun createIntent(context: Context, conversationId: String): Intent {
            val intent = Intent(context, ConversationActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra(EXTRA_MESSAGE, conversationId)
            return intent
        }
    }
}
