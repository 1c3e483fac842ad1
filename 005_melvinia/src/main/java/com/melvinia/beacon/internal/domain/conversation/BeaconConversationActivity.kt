/*
 * Shows one conversation's threads and lets the user page through them, open attachments and start
 * a reply. Requests go out as ConversationRequest or ConversationAction dispatches to a
 * Koin-provided BeaconViewModel, and every ViewState it posts comes back through renderState to a
 * handler that updates the adapter, list view, reply button or a Snackbar. The isLoadingMore flag
 * and the moreItemsScrollListener are shared by the load, page, error and empty handlers, and the
 * listener must be built in setupRecyclerView before any of them run. Adapter items are saved in
 * the instance state and restored before onResume, so a rebuilt screen does not reload. Results
 * from the compose screen decide whether the conversation reloads or only the reply button is
 * restyled.
 */
package com.melvinia.beacon.internal.domain.conversation

import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.melvinia.beacon.core.model.ViewDestination
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.common.paging.EndlessScrollListener
import com.melvinia.beacon.internal.common.widget.BeaconDataView
import com.melvinia.beacon.internal.common.widget.recyclerview.HideLastDividerVerticalItemDecoration
import com.melvinia.beacon.internal.common.widget.refreshlayout.DelegatedSwipeRefreshLayout
import com.melvinia.beacon.internal.common.widget.refreshlayout.ViewDelegate
import com.melvinia.beacon.internal.domain.conversation.reply.BeaconComposeReplyActivity
import com.melvinia.beacon.internal.extensions.applyBeaconColor
import com.melvinia.beacon.internal.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.extensions.finishWithResult
import com.melvinia.beacon.internal.extensions.getIntentStringExtra
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.hideKeyboard
import com.melvinia.beacon.internal.extensions.openFile
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.model.BeaconConversationPreview
import com.melvinia.beacon.internal.model.BeaconConversationReplyNotification
import com.melvinia.beacon.internal.model.BeaconThreadUI
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ConversationAction
import com.melvinia.beacon.internal.store.ConversationEffect
import com.melvinia.beacon.internal.store.ConversationLoadState
import com.melvinia.beacon.internal.store.ConversationRequest
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.ui.R
import org.koin.android.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named
import java.io.File

internal class BeaconConversationActivity : BeaconBaseActivity() {
  /**
   * The qualifier is the CONVERSATION destination's name, so Koin supplies the view model bound
   * under that name.
   */
  private val viewModel: BeaconViewModel by viewModel(named(ViewDestination.CONVERSATION.name))

  private val dataView by lazy { findViewById<BeaconDataView>(R.id.beacon_data_view) }
  private val conversationTitle by lazy { findViewById<TextView>(R.id.conversation_title) }
  private val openReplyButton by lazy { findViewById<Button>(R.id.beacon_open_reply) }
  private val refreshLayout by lazy { findViewById<DelegatedSwipeRefreshLayout>(R.id.conversation_refresh_layout) }
  private val recyclerView by lazy { findViewById<RecyclerView>(R.id.beacon_data_recycler_view) }
  /**
   * Built lazily, so conversationId is read from the intent on first use. The attachment callback
   * dispatches AttachmentSent with the id the adapter passes back, not the activity's own getter.
   */
  private val conversationAdapter by lazy {
    ConversationAdapter(conversationId, { attachment, conversationId ->
      viewModel.dispatch(ConversationAction.AttachmentSent(conversationId, attachment))
    }, config, settings)
  }

  /**
   * Re-read from the intent on every access. Both start and createReplyIntent write the id under
   * this same key.
   */
  private val conversationId: String
    get() = getIntentStringExtra("com.melvinia.beacon.EXTRA_MESSAGE")

  /**
   * Assigned in setupRecyclerView during onCreate. requestNextPage, appendPage, showConversation
   * and showEmptyThreads all touch it, so they must not run before that setup.
   */
  private lateinit var moreItemsScrollListener: EndlessScrollListener
  /**
   * Set to true by requestNextPage and cleared only by showConversation or showError2. It stops
   * loadMoreIfEmpty from sending a second full load while one is in flight.
   */
  private var isLoadingMore = false

  companion object {
    fun start(
      context: Activity,
      message: BeaconConversationPreview,
    ) {
      val intent = Intent(context, BeaconConversationActivity::class.java)
      intent.putExtra("com.melvinia.beacon.EXTRA_MESSAGE", message.id)
      // Started for result with request code 100, so the caller receives the RESULT_OK set on
      // close, back or after a reply.
      context.startActivityForResult(intent, 100)
    }

    fun createReplyIntent(
      context: Context,
      notification: BeaconConversationReplyNotification,
    ): Intent {
      // Reuse an existing instance and clear the activities above it
      val intent = Intent(context, BeaconConversationActivity::class.java)
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      intent.putExtra("com.melvinia.beacon.EXTRA_MESSAGE", notification.conversationId)

      return intent
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The layout must be set before the lazy findViewById fields are touched. setupRecyclerView
    // also runs before observeViewState, so the scroll listener exists before any state is
    // rendered.
    setContentView(R.layout.hs_beacon_activity_conversation)
    setupRecyclerView()
    setupClickListeners()

    observeViewState()
  }

  private fun observeViewState() {
    viewModel.viewState.observe(this, Observer {
      it?.let { renderState(it) }
    })
  }

  override fun onResume() {
    super.onResume()
    // Runs on every resume. A full load happens only if the adapter is still empty, so threads
    // restored in onRestoreInstanceState prevent a reload.
    loadMoreIfEmpty()
  }

  private fun loadMoreIfEmpty() {
    if (conversationAdapter.items.isEmpty()) {
      if (!isLoadingMore) {
        requestNextPage()
      }
    }
  }

  /**
   * The adapter is cleared before dispatching because showConversation appends with addThreads;
   * without the clear, a refresh would duplicate every thread. This is shared by pull-to-refresh,
   * error retry and the reload after a reply.
   */
  private fun requestNextPage() {
    isLoadingMore = true
    moreItemsScrollListener.onLoadingStarted()

    conversationAdapter.clear()
    viewModel.dispatch(ConversationRequest.LoadConversation(conversationId))
  }

  /**
   * The page number comes from the EndlessScrollListener's own counter via onLoadMore.
   */
  private fun loadPage(page: Int) {
    viewModel.dispatch(ConversationRequest.LoadPage(conversationId, page))
  }

  override fun showDefaultReplyButton() = with(openReplyButton) {
    text = settings.getReplyText()
  }

  override fun onSaveInstanceState(outState: Bundle?) {
    // The cast requires adapter.items to be an ArrayList of Parcelable. The key must match the one
    // read in onRestoreInstanceState.
    outState?.putParcelableArrayList(
      "com.melvinia.beacon.SAVE_CONVERSATION",
      conversationAdapter.items as ArrayList<out Parcelable>
    )
    super.onSaveInstanceState(outState)
  }

  override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
    super.onRestoreInstanceState(savedInstanceState)
    savedInstanceState
      ?.getParcelableArrayList<BeaconThreadUI>("com.melvinia.beacon.SAVE_CONVERSATION")
      ?.apply { replaceThreads(this) }
  }

  /**
   * Back and the close image both finish with RESULT_OK, so the caller sees the same result either
   * way.
   */
  override fun onBackPressed() {
    finishWithResult(Activity.RESULT_OK)
  }

  private fun openAttachment(file: File) {
    // An ActivityNotFoundException means no app can open the file and gets the no-app message. Any
    // other exception gets the generic attachment error.
    openFile(file) { exception: Exception ->
      if (exception is ActivityNotFoundException) {
        Snackbar.make(dataView, settings.getAttachmentNoAppMessage(), Snackbar.LENGTH_LONG)
                .show()
      } else {
        Snackbar.make(dataView, settings.getAttachmentErrorMessage(), Snackbar.LENGTH_LONG)
                .show()
      }
    }
  }

  private fun setupRecyclerView() {
    refreshLayout.setOnRefreshListener {
      requestNextPage()
    }
    refreshLayout.setViewDelegate(object : ViewDelegate {
      // A pull starts a refresh only when dataView.canScroll() returns true.
      override fun isReadyForPull(): Boolean {
        return dataView.canScroll()
      }
    })

    dataView.bindAdapter(conversationAdapter)
    recyclerView.apply {
      addItemDecoration(HideLastDividerVerticalItemDecoration(context))
      isClickable = false
      scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
      // Each time the listener fires it passes its page number to loadPage, which dispatches
      // LoadPage for this conversation.
      moreItemsScrollListener =
        object :
          EndlessScrollListener(layoutManager as LinearLayoutManager) {
          override fun onLoadMore(
            page: Int,
            totalItems: Int,
            view: RecyclerView,
          ) {
            loadPage(page)
          }
        }
      addOnScrollListener(moreItemsScrollListener)

      (recyclerView.layoutManager as LinearLayoutManager).apply {
        // Together these draw adapter position 0 at the bottom with higher positions stacked above
        // it, so scrollToPosition(0) in showConversation shows the bottom of the list.
        stackFromEnd = true
        reverseLayout = true
      }
      layoutAnimation = null
    }
    refreshLayout.setColorSchemeColors(brandColor)
  }

  private fun setupClickListeners() {
    findViewById<ImageView>(R.id.conversationCloseImage).setOnClickListener {
      finishWithResult(Activity.RESULT_OK)
    }
    openReplyButton.setOnClickListener {
      openReply()
    }
  }

  @SuppressWarnings("ComplexMethod")
  fun renderState(state: ViewState) {
    when (state) {
      is ConversationLoadState.Loaded -> showConversation(state)
      is ConversationLoadState.PageLoaded -> appendPage(state)
      is ConversationLoadState.LoadFailed -> showError2(state)
      is ConversationEffect.FileDownloaded -> showFileDownloaded(state)
      is ConversationEffect.AttachmentUploadRequested ->
        viewModel.dispatch(
          ConversationAction.AttachmentSent(state.conversationId, state.attachment)
        )

      is ConversationEffect.FileOpenRequested -> openAttachment(state.file)
      is ConversationEffect.ErrorOccurred -> Snackbar.make(dataView, state.throwable.localizedMessage, Snackbar.LENGTH_LONG).show()
      is ViewState.Loading -> showLoading2()
      is ViewState.LoadingMore -> showLoadMoreIndicator()
      is ViewState.Empty -> showEmptyThreads()
    }
  }

  private fun showLoadMoreIndicator() {
    conversationAdapter.showLoadMore()
  }

  /**
   * The listener is reset after each page so it can fire again, and it is disabled once hasMore is
   * false. For example, a last page with hasMore=false appends its threads and stops further
   * paging.
   */
  private fun appendPage(effect: ConversationLoadState.PageLoaded) {
    conversationAdapter.hideLoadMore()
    moreItemsScrollListener.reset()

    if (!effect.hasMore) {
      moreItemsScrollListener.disable()
    }
    conversationAdapter.addThreads(effect.threads)
  }

  private fun showConversation(effect: ConversationLoadState.Loaded) {
    showDefaultReplyButton()

    // Clearing the flag and the refresh spinner here ends the request started by requestNextPage.
    isLoadingMore = false
    refreshLayout.isRefreshing = false
    conversationTitle.text = effect.conversation.subject
    if (!effect.conversation.hasMoreThreads) {
      moreItemsScrollListener.disable()
    }
    conversationAdapter.addThreads(effect.conversation.threads)
    dataView.showList()

    // Scrolls only when there are items. Because the layout is reversed, position 0 is the bottom
    // row.
    if (conversationAdapter.itemCount > 0) {
      recyclerView.scrollToPosition(0)
    }
    updateReplyButton(effect.conversation.hasDraft)
  }

  /**
   * With a draft, the button uses the continue-writing text, drawable and fixed colour. Otherwise
   * it uses the default drawable tinted from config. Either way it is shown again, which undoes
   * the hide in showError2.
   */
  private fun updateReplyButton(hasDraft: Boolean) {
    val openReplyButtonText: String =
      if (hasDraft) settings.getContinueWritingText() else settings.getReplyText()

    with(openReplyButton) {
      text = openReplyButtonText

      if (hasDraft) {
        setBackgroundResource(R.drawable.hs_beacon_continue_writing_bg)
        setTextColor(
          ContextCompat.getColor(
            baseContext,
            R.color.hs_beacon_conversation_continue_writing_text_color
          )
        )
      } else {
        setBackgroundResource(R.drawable.hs_beacon_button_default)
        applyBeaconColor(config)
        applyBeaconTextColour(config)
      }
      show()
    }
  }

  private fun showLoading2() {
    // During pull-to-refresh the spinner already signals loading, so the current list stays
    // visible instead of being swapped for the loading view.
    if (!refreshLayout.isRefreshing) {
      dataView.showLoading()
    }
  }

  /**
   * The footer is hidden and the listener reset so later scrolling can still request pages. A
   * Snackbar reports the empty result.
   */
  private fun showEmptyThreads() {
    conversationAdapter.hideLoadMore()
    moreItemsScrollListener.reset()
    Snackbar.make(recyclerView, settings.getEmptyThreadsMessage(), Snackbar.LENGTH_LONG).show()
  }

  private fun showFileDownloaded(effect: ConversationEffect.FileDownloaded) {
    Snackbar.make(
      recyclerView,
      settings.getFileDownloadedMessage(effect.attachment.filename),
      Snackbar.LENGTH_LONG
    ).show()
  }

  /**
   * Clearing isLoadingMore lets loadMoreIfEmpty retry on the next resume. The retry action in the
   * error view reloads the whole conversation, and the reply button stays hidden until a Loaded
   * state shows it again.
   */
  private fun showError2(effect: ConversationLoadState.LoadFailed) {
    refreshLayout.isRefreshing = false
    isLoadingMore = false
    dataView.showError(effect) { requestNextPage() }
    dataView.hideKeyboard()
    openReplyButton.hide()
  }

  private fun openReply() {
    BeaconComposeReplyActivity.start(this, conversationId)
    overridePendingTransition(R.anim.hs_beacon_slide_in_up, R.anim.hs_beacon_slide_out_up)
  }

  private fun replaceThreads(threads: List<BeaconThreadUI>) {
    conversationAdapter.clear()
    conversationAdapter.addThreads(threads)
  }

  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?,
  ) {
    // The RESULT_OK check runs first, so it wins before the sent/cancelled test. In the second
    // branch, resultSent gives hasDraft=true and resultCancelled gives false.
    when {
      isReplyResultOk(requestCode, resultCode) -> onReplySent()
      isReplyResult(requestCode, resultCode) -> updateReplyButton(resultCode == BeaconComposeReplyActivity.resultSent)
      else -> super.onActivityResult(requestCode, resultCode, data)
    }
  }

  private fun isReplyResultOk(
    requestCode: Int,
    resultCode: Int,
  ): Boolean {
    return requestCode == BeaconComposeReplyActivity.requestCode &&
      resultCode == RESULT_OK
  }

  private fun isReplyResult(
    requestCode: Int,
    resultCode: Int,
  ): Boolean {
    return requestCode == BeaconComposeReplyActivity.requestCode &&
      (
        resultCode == BeaconComposeReplyActivity.resultSent ||
          resultCode == BeaconComposeReplyActivity.resultCancelled
        )
  }

  /**
   * A Snackbar confirms the sent reply, then finishAfterReply sets the result and reloads.
   */
  private fun onReplySent() {
    Snackbar
      .make(dataView, settings.getReplySentMessage(), Snackbar.LENGTH_LONG)
      .show()
    finishAfterReply()
  }

  private fun finishAfterReply() {
    // The activity stays open. The caller gets RESULT_OK, and requestNextPage clears the adapter
    // and reloads the conversation so the sent reply appears.
    setResult(Activity.RESULT_OK)
    requestNextPage()
  }
}
