/*
 * Shows one conversation's threads in a reversed list, does a full load when the screen is empty
 * and fetches further pages as the user scrolls. User actions and lifecycle callbacks send
 * LoadAction and AttachmentAction values to a Koin view model; its LiveData state comes back
 * through onStateChanged, which routes each state to a view update. The adapter, the endless
 * scroll listener and the isLoadingMore flag form the shared state: a full load empties the
 * adapter and resets paging, while page results are added to it. onCreate must run
 * setUpRecyclerView before anything touches the lateinit scroll listener, and the reply screen's
 * result decides the reply button style or triggers a reload.
 */
package com.melvinia.beacon.internal.ui.domain.conversation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.melvinia.beacon.core.common.di.ViewModelKey
import com.melvinia.beacon.core.common.store.BeaconErrors
import com.melvinia.beacon.core.common.store.BeaconViewModelContract
import com.melvinia.beacon.core.domain.conversation.AttachmentAction
import com.melvinia.beacon.core.domain.conversation.AttachmentState
import com.melvinia.beacon.core.domain.conversation.LoadAction
import com.melvinia.beacon.core.domain.conversation.LoadState
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.paging.EndlessScrollListener
import com.melvinia.beacon.internal.ui.common.widget.BeaconDataView
import com.melvinia.beacon.internal.ui.common.widget.recyclerview.HideLastDividerVerticalItemDecoration
import com.melvinia.beacon.internal.ui.common.widget.refreshlayout.DelegatedSwipeRefreshLayout
import com.melvinia.beacon.internal.ui.common.widget.refreshlayout.ViewDelegate
import com.melvinia.beacon.internal.ui.domain.conversation.reply.BeaconComposeReplyActivity
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.finishWithResult
import com.melvinia.beacon.internal.ui.extensions.getIntentStringExtra
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.openFile
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.model.BeaconConversationPreview
import com.melvinia.beacon.internal.ui.model.BeaconConversationReplyNotification
import com.melvinia.beacon.internal.ui.model.BeaconThreadUI
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named
import java.io.File

class BeaconConversationActivity : BeaconBaseActivity() {

  /**
   * Resolved lazily under the CONVERSATION qualifier, so the view model is first obtained when
   * observeState subscribes or something dispatches.
   */
  private val viewModel: BeaconViewModelContract by lazy {
    getViewModel<BeaconViewModelContract>(named(ViewModelKey.CONVERSATION.name))
  }

  private val dataView by lazy { findViewById<BeaconDataView>(R.id.beacon_data_view) }
  private val conversationTitle by lazy { findViewById<TextView>(R.id.conversation_title) }
  private val openReplyButton by lazy { findViewById<Button>(R.id.beacon_open_reply) }
  private val refreshLayout by lazy {
    findViewById<DelegatedSwipeRefreshLayout>(R.id.conversation_refresh_layout)
  }
  private val recyclerView by lazy { findViewById<RecyclerView>(R.id.beacon_data_recycler_view) }

  /**
   * Read again from the intent on every access; this conversation id feeds every load, every page
   * request and the compose screen.
   */
  private val extraMessage: String
    get() = getIntentStringExtra(EXTRA_MESSAGE)

  /**
   * Built on first use with the conversation id, the base activity's theme and strings, and a
   * callback that turns an adapter attachment event into a SendAttachment dispatch for that
   * conversation.
   */
  private val conversationAdapter: ConversationAdapter by lazy {
    ConversationAdapter(
      extraMessage,
      { attachment, conversationId ->
        viewModel.dispatch(AttachmentAction.SendAttachment(conversationId, attachment))
      },
      beaconTheme(),
      colors()
    )
  }

  /**
   * True from loadMore until a Loaded or Failed state arrives, so an onResume during an in-flight
   * full load does not dispatch a second one.
   */
  private var isLoadingMore = false
  /**
   * Assigned in setUpRecyclerView; loadMore and the page handlers would throw
   * UninitializedPropertyAccessException if they ran before that.
   */
  private lateinit var moreItemsScrollListener: EndlessScrollListener

  companion object {

    private const val EXTRA_MESSAGE = "com.melvinia.beacon.EXTRA_MESSAGE"
    private const val SAVE_CONVERSATION = "com.melvinia.beacon.SAVE_CONVERSATION"

    fun start(
      context: Activity,
      message: BeaconConversationPreview
    ) {
      // Launched for a result with request code 100; back and close both finish with RESULT_OK for
      // the caller.
      val intent = Intent(context, BeaconConversationActivity::class.java)
      intent.putExtra(EXTRA_MESSAGE, message.id)
      context.startActivityForResult(intent, 100)
    }

    fun replyIntent(
      context: Context,
      notification: BeaconConversationReplyNotification
    ): Intent {
      val intent = Intent(context, BeaconConversationActivity::class.java)
      // CLEAR_TOP makes the system remove activities above an existing instance of this screen in
      // the task, so opening it from a reply notification does not stack extra copies above that
      // instance.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      intent.putExtra(EXTRA_MESSAGE, notification.conversationId)
      return intent
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.hs_beacon_activity_conversation)

    setUpRecyclerView()
    bindClickListeners()
    observeState()
  }

  override fun onResume() {
    super.onResume()
    // A full load only happens while the adapter is empty, so coming back from the compose screen
    // or after a state restore does not refetch.
    loadInitialIfEmpty()
  }

  override fun reattachContext() {
    // Resets the button to the send label; showConversation calls this first and updateReplyButton
    // may then replace it with the draft label.
    openReplyButton.text = colors().beaconComposeReplySendText()
  }

  override fun onSaveInstanceState(outState: Bundle?) {
    // Saves the shown threads so that, after recreation, onRestoreInstanceState refills the
    // adapter before onResume and loadInitialIfEmpty finds it non-empty.
    outState?.putParcelableArrayList(SAVE_CONVERSATION, conversationAdapter.all() as ArrayList<out Parcelable>)
    super.onSaveInstanceState(outState)
  }

  override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
    super.onRestoreInstanceState(savedInstanceState)

    val conversation = savedInstanceState?.getParcelableArrayList<BeaconThreadUI>(SAVE_CONVERSATION)
    // With no saved bundle or no saved list, the adapter stays empty and onResume loads from the
    // view model instead.
    if (savedInstanceState != null && conversation != null) {
      replaceThreads(conversation)
    }
  }

  override fun onBackPressed() {
    finishWithResult(RESULT_OK)
  }

  @Suppress("ComplexMethod")
  fun onStateChanged(viewState: BeaconErrors) {
    // AttachmentState.Pending sends the attachment again through dispatchAction, LoadingState
    // shows the full-screen spinner only when no pull refresh is running, and NoResultsState is
    // handled as a failed page load.
    when (viewState) {
      is LoadState.Loaded -> showConversation(viewState)
      is LoadState.PageLoaded -> showPageLoaded(viewState)
      is LoadState.Failed -> showLoadError(viewState)
      is AttachmentState.Failed -> showAttachmentSnack(viewState)
      is AttachmentState.Pending -> dispatchAction(viewState)
      is AttachmentState.FileReady -> openAttachment(viewState.file)
      is AttachmentState.Error -> dataView.snack(viewState.throwable.localizedMessage)
      is BeaconErrors.LoadingState -> showLoading()
      is BeaconErrors.ReadyState -> hideLoading()
      is BeaconErrors.NoResultsState -> showLoadMoreError()
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // isReplySent is checked first; isReplyRequest then matches only the two draft results. For
    // REQUEST_CODE_REPLY, RESULT_OK shows a snackbar and reloads, RESULT_DRAFT_SAVED switches the
    // button to resume style, RESULT_DRAFT_DISCARDED back to send style, and any other pair goes
    // to super.
    when {
      isReplySent(requestCode, resultCode) -> showReplySent()
      isReplyRequest(requestCode, resultCode) ->
        updateReplyButton(resultCode == BeaconComposeReplyActivity.RESULT_DRAFT_SAVED)
      else -> super.onActivityResult(requestCode, resultCode, data)
    }
  }

  private fun replaceThreads(threads: List<BeaconThreadUI>) {
    // Clearing first makes the restored list replace the adapter contents rather than add to them.
    conversationAdapter.clear()
    conversationAdapter.updateThreads(threads)
  }

  private fun observeState() {
    // Null emissions are skipped; every non-null state goes through onStateChanged.
    viewModel.state().observe(this, Observer { state ->
      state?.apply { onStateChanged(this) }
    })
  }

  private fun loadInitialIfEmpty() {
    val emptyConversation = conversationAdapter.all().isEmpty()

    if (emptyConversation && !isLoadingMore) {
      loadMore()
    }
  }

  /**
   * Used by first load, pull refresh, the error retry and after a sent reply: it resets the
   * listener's paging and empties the adapter before dispatching, and the answer comes back as
   * Loaded or Failed.
   */
  private fun loadMore() {
    isLoadingMore = true
    moreItemsScrollListener.reset()
    conversationAdapter.clear()
    viewModel.dispatch(LoadAction.LoadConversation(extraMessage))
  }

  /**
   * The page number comes from EndlessScrollListener; the answer arrives as PageLoaded and is
   * added to the current threads.
   */
  private fun loadPage(page: Int) {
    viewModel.dispatch(LoadAction.LoadPage(extraMessage, page))
  }

  private fun openAttachment(file: File) {
    // openFile reports failures through this callback: a missing handler app gets its own message,
    // any other exception a generic opening error.
    openFile(file, { exception ->
      if (exception is ActivityNotFoundException) {
        dataView.snack(colors().fileNoIntentAvailable())
      } else {
        dataView.snack(colors().fileErrorOpening())
      }
    })
  }

  private fun setUpRecyclerView() {
    refreshLayout.setOnRefreshListener { loadMore() }
    refreshLayout.setViewDelegate(object : ViewDelegate {
      // The refresh layout asks this delegate whether a pull may start and takes the answer from
      // dataView.canScroll().
      override fun isReadyForPull(): Boolean {
        return dataView.canScroll()
      }
    })

    dataView.bindAdapter(conversationAdapter)

    recyclerView.apply {
      addItemDecoration(HideLastDividerVerticalItemDecoration(context))
      isClickable = false
      scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
    }

    // The cast needs the recycler view to already hold a LinearLayoutManager at this point, or it
    // throws.
    moreItemsScrollListener = object : EndlessScrollListener(recyclerView.layoutManager as LinearLayoutManager) {
      override fun onLoadMore(
        page: Int,
        totalItemCount: Int,
        view: RecyclerView
      ) {
        loadPage(page)
      }
    }
    recyclerView.addOnScrollListener(moreItemsScrollListener)

    (recyclerView.layoutManager as LinearLayoutManager).apply {
      // With reverseLayout, position 0 is laid out at the bottom edge, and the scrollToPosition(0)
      // after a full load brings that end into view.
      stackFromEnd = true
      reverseLayout = true
    }
    recyclerView.layoutAnimation = null

    // Colours the pull-to-refresh spinner with the theme's primary colour.
    refreshLayout.setColorSchemeColors(colorPrimary())
  }

  private fun bindClickListeners() {
    findViewById<ImageView>(R.id.conversationCloseImage).setOnClickListener { finishWithResult(RESULT_OK) }
    openReplyButton.setOnClickListener { openComposeReply() }
  }

  private fun showAttachmentSnack(state: AttachmentState.Failed) {
    val fileName = state.thread.filename
    recyclerView.snack(colors().attachmentUploadFailed(fileName))
  }

  private fun showLoadMoreError() {
    // Removes the adapter's loading row and marks the listener as loaded, so a later scroll can
    // ask for the page again before the generic error snackbar shows.
    conversationAdapter.hideLoading()
    moreItemsScrollListener.setLoaded()
    recyclerView.snack(colors().unknownErrorSnackbar())
  }

  private fun hideLoading() {
    conversationAdapter.onReady()
  }

  private fun showPageLoaded(state: LoadState.PageLoaded) {
    conversationAdapter.hideLoading()
    // The listener is marked as loaded before the threads are added; when hasMore is false it is
    // also told it reached the end, so it makes no further loadPage calls.
    moreItemsScrollListener.setLoaded()

    if (!state.hasMore) {
      moreItemsScrollListener.onScrolledToEnd()
    }

    conversationAdapter.updateThreads(state.threads)
  }

  private fun showConversation(state: LoadState.Loaded) {
    reattachContext()

    // Clears the load flag and the refresh spinner set by loadMore or a pull.
    isLoadingMore = false
    refreshLayout.isRefreshing = false
    conversationTitle.text = state.conversation.subject

    if (!state.conversation.hasMoreThreads) {
      moreItemsScrollListener.onScrolledToEnd()
    }

    conversationAdapter.updateThreads(state.conversation.threads)
    dataView.showList()

    // Scrolls only when the adapter has items after the update.
    if (conversationAdapter.itemCount > 0) {
      recyclerView.scrollToPosition(0)
    }

    updateReplyButton(state.conversation.hasDraft)
  }

  /**
   * A saved draft gets the resume label with fixed colour and background resources; otherwise the
   * send label gets the default background tinted from the Beacon theme. The button is shown in
   * both cases, undoing the hide from showLoadError.
   */
  private fun updateReplyButton(hasDraft: Boolean) {
    if (hasDraft) {
      openReplyButton.text = colors().beaconComposeReplyResumeText()
      openReplyButton.setTextColor(ContextCompat.getColor(baseContext, R.color.hs_beacon_conversation_continue_writing_text_color))
      openReplyButton.setBackgroundResource(R.drawable.hs_beacon_continue_writing_bg)
    } else {
      openReplyButton.text = colors().beaconComposeReplySendText()
      openReplyButton.setBackgroundResource(R.drawable.hs_beacon_button_default)

      openReplyButton.applyBeaconColor(this.beaconTheme())
      openReplyButton.applyBeaconTextColour(this.beaconTheme())
    }
    openReplyButton.show()
  }

  private fun showLoading() {
    // Avoids the full-screen spinner while the pull-to-refresh spinner is already visible.
    if (!refreshLayout.isRefreshing) {
      dataView.showLoading()
    }
  }

  private fun showLoadError(state: LoadState.Failed) {
    // Resets both flags so the retry action, which calls loadMore, or a later onResume can start a
    // fresh load; the reply button stays hidden until the next Loaded state.
    refreshLayout.isRefreshing = false
    isLoadingMore = false
    dataView.showError(state, { loadMore() })

    dataView.hideKeyboard()
    openReplyButton.hide()
  }

  private fun openComposeReply() {
    // Opens the compose screen for this conversation; its result is handled in onActivityResult.
    BeaconComposeReplyActivity.start(this, extraMessage)

    overridePendingTransition(
      R.anim.hs_beacon_slide_in_up,
      R.anim.hs_beacon_slide_out_up
    )
  }

  private fun dispatchAction(viewState: AttachmentState.Pending) {
    // Sends the pending thread's attachment for its conversation id, the same action the adapter
    // callback dispatches.
    viewModel.dispatch(
      AttachmentAction.SendAttachment(viewState.conversationId, viewState.thread)
    )
  }

  private fun isReplySent(requestCode: Int, resultCode: Int): Boolean {
    return requestCode == BeaconComposeReplyActivity.REQUEST_CODE_REPLY && resultCode == RESULT_OK
  }

  private fun isReplyRequest(requestCode: Int, resultCode: Int): Boolean {
    return requestCode == BeaconComposeReplyActivity.REQUEST_CODE_REPLY &&
      (resultCode == BeaconComposeReplyActivity.RESULT_DRAFT_SAVED ||
        resultCode == BeaconComposeReplyActivity.RESULT_DRAFT_DISCARDED)
  }

  private fun showReplySent() {
    // The confirmation text comes from attachmentMessageSent; finishReply then sets RESULT_OK for
    // this activity's caller and reloads the conversation from scratch.
    Snackbar.make(dataView, colors().attachmentMessageSent(), Snackbar.LENGTH_LONG).show()
    finishReply()
  }

  private fun finishReply() {
    setResult(RESULT_OK)
    loadMore()
  }
}
