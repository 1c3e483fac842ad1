package com.melvinia.beacon.internal.presentation.ui.conversation

import com.melvinia.beacon.attachment.download.AttachmentFileDownloader
import com.melvinia.beacon.conversation.results.ConversationNotifier
import com.melvinia.beacon.conversation.results.ConversationResult.ConversationError
import com.melvinia.beacon.conversation.results.ConversationResult.ConversationSuccess
import com.melvinia.beacon.conversation.results.ConversationStateUpdate
import com.melvinia.beacon.conversation.results.ConversationThreadsResult.ConversationThreadsError
import com.melvinia.beacon.conversation.results.ConversationThreadsResult.ConversationThreadsSuccess
import com.melvinia.beacon.conversation.results.GetConversation
import com.melvinia.beacon.conversation.results.GetConversationThreads
import com.melvinia.beacon.internal.core.event.ConversationAction
import com.melvinia.beacon.internal.core.event.ConversationResult
import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import com.melvinia.beacon.internal.domain.model.BeaconThreadInfo
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThread
import com.melvinia.beacon.internal.domain.model.ConversationType
import com.melvinia.beacon.internal.domain.model.PreviousMessageCreatedBy
import com.melvinia.beacon.internal.domain.model.TranscriptEvent
import com.melvinia.beacon.internal.presentation.common.CustomTabLauncher
import com.melvinia.beacon.internal.presentation.extensions.formatForConversationTitle
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.state.Author
import com.melvinia.beacon.state.BeaconThreadUi
import com.melvinia.beacon.state.ConversationUi
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

/**
 * Loads one conversation with its threads (newest first, as the screen lists them bottom-up),
 * pages in older threads, marks threads read, downloads thread attachments and routes links.
 * Requests run on ioContext; states and events are set from uiContext.
 */
internal class ConversationReducer(
    private val getConversation: GetConversation,
    private val getConversationThreads: GetConversationThreads,
    private val conversationStateUpdate: ConversationStateUpdate,
    private val attachmentFileDownloader: AttachmentFileDownloader,
    private val conversationNotifier: ConversationNotifier,
    private val customTabLauncher: CustomTabLauncher,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Anything that escapes a launched job shows the conversation's error state.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, error ->
        postViewState(ConversationResult.ConversationError(error))
    }
    private val scope = GlobalScope + exceptionHandler

    /**
     * The conversation last asked for; Refresh and ThreadRead refer to it.
     */
    private var conversationId: String = ""

    override fun dispatchAction(action: ViewAction, currentState: ViewState) {
        // ItemsInserted needs no work here: the screen has already inserted the rows.
        when (action) {
            is ConversationAction.GetConversation -> loadConversation(action.conversationId)
            is ConversationAction.Refresh -> loadConversation(conversationId)
            is ConversationAction.GetMoreConversationThreads ->
                loadMoreThreads(action.conversationId, action.page)
            is ConversationAction.ThreadRead -> markThreadRead(action.threadId)
            is ConversationAction.DownloadThreadAttachment ->
                downloadAttachment(action.conversationId, action.attachment)
            is ConversationAction.LinkClicked -> openLink(action.url, action.linkedArticleUrls)
        }
    }

    private fun loadConversation(id: String) {
        conversationId = id
        scope.launch(uiContext) {
            setViewState(ViewState.Loading)
            val result = withContext(ioContext) { getConversation.fetchConversation(id) }
            when (result) {
                is ConversationSuccess -> {
                    // The conversation is on screen now, so its reply notification goes away.
                    conversationNotifier.dismissNotification(id)
                    setViewState(
                        ConversationResult.Conversation(
                            result.conversation.toConversationUi(result.hasDraft)
                        )
                    )
                }
                is ConversationError ->
                    setViewState(ConversationResult.ConversationError(result.throwable))
            }
        }
    }

    /**
     * ViewState.Loaded keeps the list and shows its loading row while the page loads; a failed
     * page is a ViewStateFailure, which keeps the list too.
     */
    private fun loadMoreThreads(id: String, page: Int) {
        sendViewEvent(ConversationEvent.ShowLoadingMore)
        setViewState(ViewState.Loaded)
        scope.launch(uiContext) {
            val result = withContext(ioContext) { getConversationThreads.fetchThreads(id, page) }
            sendViewEvent(ConversationEvent.HideLoadingMore)
            when (result) {
                is ConversationThreadsSuccess -> setViewState(
                    ConversationResult.MoreThreads(
                        result.threads.items.toThreadItems(),
                        result.hasMore
                    )
                )
                is ConversationThreadsError ->
                    setViewState(ViewState.ViewStateFailure(result.throwable))
            }
        }
    }

    /**
     * Best effort: a failure leaves the thread unread on the server and is not shown.
     */
    private fun markThreadRead(threadId: String) {
        val id = conversationId
        scope.launch(ioContext) {
            conversationStateUpdate.updateConversation(id, threadId)
        }
    }

    private fun downloadAttachment(id: String, attachment: BeaconAttachment) {
        sendViewEvent(ConversationEvent.ShowMessage(attachment.filename))
        scope.launch(uiContext) {
            val file = try {
                withContext(ioContext) { attachmentFileDownloader.downloadFile(id, attachment) }
            } catch (exception: Exception) {
                null
            }
            if (file != null) {
                sendViewEvent(ConversationEvent.OpenAttachment(file))
            } else {
                sendViewEvent(ConversationEvent.ShowErrorMessage(attachment.filename))
            }
        }
    }

    /**
     * A link to an article of the conversation opens that article; any other link opens in a
     * custom tab.
     */
    private fun openLink(url: String, linkedArticleUrls: Map<String, String>) {
        val articleId = linkedArticleUrls[url]
        if (articleId != null) {
            sendViewEvent(ConversationEvent.OpenArticle(articleId))
        } else {
            customTabLauncher.openLink(url)
        }
    }

    private fun ConversationApi.toConversationUi(hasDraft: Boolean): ConversationUi {
        val threadItems = threads.toThreadItems().toMutableList()
        // The newest thread is the conversation's last message.
        if (threadItems.isNotEmpty()) {
            threadItems[0] = ConversationItem.ThreadItem(threadItems[0].item.copy(isLastMessage = true))
        }
        return ConversationUi(
            subject = subject.orEmpty(),
            threadInfo = BeaconThreadInfo(id, firstThread.createdAt.formatForConversationTitle()),
            threads = collapse(threadItems),
            hasDraft = hasDraft,
            hasMoreThreads = threads.size < threadCount,
            linkedArticleIds = linkedArticleIds
        )
    }

    /**
     * Long conversations show their newest threads and their oldest one; the threads between
     * them sit behind a "show more" row until the user opens it.
     */
    private fun collapse(items: List<ConversationItem.ThreadItem>): List<ConversationItem> =
        if (items.size <= NEWEST_SHOWN + OLDEST_SHOWN + 1) {
            items
        } else {
            items.take(NEWEST_SHOWN) +
                ConversationItem.ShowMoreItem(items.subList(NEWEST_SHOWN, items.size - OLDEST_SHOWN)) +
                items.takeLast(OLDEST_SHOWN)
        }

    /**
     * A message thread is one row; a chat thread gives one row per transcript event. Rows are
     * ordered newest first.
     */
    private fun List<ConversationThread>.toThreadItems(): List<ConversationItem.ThreadItem> =
        flatMap { thread ->
            when (thread.type) {
                ConversationType.MESSAGE -> listOf(thread.toThreadUi())
                else -> thread.transcript?.let { transcript ->
                    transcript.events.map { it.toThreadUi(thread) }
                }.orEmpty()
            }
        }
            .sortedByDescending { it.createdAt }
            .map { ConversationItem.ThreadItem(it) }

    private fun ConversationThread.toThreadUi() = BeaconThreadUi(
        id = id,
        body = body,
        author = createdBy.toAuthor(),
        createdAt = createdAt,
        attachments = attachments,
        customerViewed = customerViewed
    )

    private fun PreviousMessageCreatedBy?.toAuthor(): Author = when {
        this == null -> Author.UnknownAuthor
        isSelf() -> Author.SystemAuthor
        else -> Author.Customer(initials, name, image)
    }

    /**
     * A chat event keeps its chat thread's id and viewed flag.
     */
    private fun TranscriptEvent.toThreadUi(thread: ConversationThread): BeaconThreadUi {
        return BeaconThreadUi(
            id = thread.id,
            body = body,
            author = author.toAuthor(),
            createdAt = createdAt,
            attachments = attachments,
            customerViewed = thread.customerViewed
        )
    }

    private companion object {
        const val NEWEST_SHOWN = 2
        const val OLDEST_SHOWN = 1
    }
}
