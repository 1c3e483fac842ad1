/*
 * Loads one conversation and turns it into view states for the screen, and passes attachment
 * actions on to a separate attachments reducer. reduce picks the handler by action type.
 * showConversation runs on the UI context and pushes Loading. It then fetches the conversation,
 * builds its threads and checks for a draft on the IO context, and pushes either the finished
 * conversation or a load error. Threads are sorted by creation time: each message becomes one item
 * and each chat transcript becomes one item per event. The last item is then flagged if the user
 * sent it.
 */
package com.melvinia.beacon.internal.domain.conversation

import android.arch.lifecycle.MutableLiveData
import com.melvinia.beacon.BeaconDraftsProvider
import com.melvinia.beacon.internal.core.extensions.formatForConversationTitle
import com.melvinia.beacon.internal.data.InternalRepository
import com.melvinia.beacon.internal.domain.attachments.BeaconAttachmentsReducer
import com.melvinia.beacon.internal.model.BeaconAgent
import com.melvinia.beacon.internal.model.BeaconConversation
import com.melvinia.beacon.internal.model.BeaconConversationThread
import com.melvinia.beacon.internal.model.BeaconConversationType
import com.melvinia.beacon.internal.model.BeaconConversationUI
import com.melvinia.beacon.internal.model.BeaconThreadAuthor
import com.melvinia.beacon.internal.model.BeaconThreadInfo
import com.melvinia.beacon.internal.model.BeaconThreadUI
import com.melvinia.beacon.internal.model.BeaconTranscriptEvent
import com.melvinia.beacon.internal.store.AttachmentAction
import com.melvinia.beacon.internal.store.BeaconAction
import com.melvinia.beacon.internal.store.BeaconEvent
import com.melvinia.beacon.internal.store.BeaconViewState
import com.melvinia.beacon.internal.store.BeaconViewStateReducer
import com.melvinia.beacon.internal.store.ConversationAction
import com.melvinia.beacon.internal.store.ConversationViewState
import com.melvinia.beacon.internal.store.SingleLiveEvent
import kotlin.coroutines.experimental.CoroutineContext
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

class BeaconConversationReducer(
    private val repository: InternalRepository,
    private val attachmentReducer: BeaconAttachmentsReducer,
    private val draftsProvider: BeaconDraftsProvider,
    private val uiContext: CoroutineContext = UI,
    private val ioContext: CoroutineContext = CommonPool
) : BeaconViewStateReducer {

    /**
     * Assigned on the IO context at every load; being lateinit, reading it before the first load
     * throws.
     */
    private lateinit var conversationId: String
    private val stateStream = MutableLiveData<BeaconViewState>()
    private val eventStream = SingleLiveEvent<BeaconEvent>()

    override fun subscribeToViewStates() = stateStream

    override fun subscribeToEvents() = eventStream

    override fun pushState(viewState: BeaconViewState) {
        // postValue hands the value to the main thread, so any thread can call it; if several
        // values are posted before the main thread runs, only the last is delivered.
        stateStream.postValue(viewState)
    }

    override fun pushEvent(viewState: BeaconEvent) {
        eventStream.postValue(viewState)
    }

    /**
     * Only GetConversation and attachment actions are handled; any other action resets the screen
     * to Empty.
     */
    override fun reduce(action: BeaconAction, previousState: BeaconViewState) {
        when (action) {
            is ConversationAction.GetConversation -> showConversation(action.conversationId)
            is AttachmentAction -> {
                // The attachment reducer's resulting state goes out through this reducer's own
                // stream; the callback's second argument is ignored.
                attachmentReducer.reduce(action) { attachmentsViewState, _ ->
                    pushState(attachmentsViewState)
                }
            }
            else -> pushState(BeaconViewState.Empty)
        }
    }

    private fun showConversation(id: String) {

        launch(uiContext) {
            try {
                // Loading is pushed before any IO so the screen can show progress while the fetch
                // runs.
                pushState(BeaconViewState.Loading)

                // The repository call and thread building run on the IO context; await suspends
                // the UI coroutine until they finish, and any exception they throw comes back
                // here.
                var conversationViewState = async(ioContext) {
                    conversationId = id
                    val conversation = repository.getConversationById(id)
                    val threadInfo = BeaconThreadInfo(
                        conversation.id,
                        conversation.firstThread.createdAt.formatForConversationTitle()
                    )
                    val threads = createConversationThreads(conversation)
                    val hasDraft = draftsProvider.conversationHasDraft(id)

                    BeaconConversationUI(
                        conversation.subject,
                        threadInfo,
                        threads,
                        hasDraft
                    )
                }.await()

                pushState(ConversationViewState.Conversation(conversationViewState))
            } catch (e: Throwable) {
                pushState(ConversationViewState.ConversationLoadError(e))
            }
        }
    }

    private fun createConversationThreads(conversation: BeaconConversation): MutableList<BeaconThreadUI> {

        val threads = mutableListOf<BeaconThreadUI>()
        // Only whole threads are ordered by createdAt; chat events keep their transcript order.
        // For example, a message at time 1 and a chat thread at time 2 with three events give
        // [message, event1, event2, event3].
        conversation.threads.sortedBy { it.createdAt }
            .forEach {
                when (it.type) {
                    BeaconConversationType.message -> {
                        val messageThread = createThreadFromMessage(it)
                        threads.add(messageThread)
                    }
                    else -> {
                        // Every type other than message is treated as a chat; a chat with a null
                        // transcript adds no items.
                        val transcript = it.transcript

                        transcript?.let {
                            it.events.forEach { composableEvent ->
                                val messageThread = createThreadFromChat(composableEvent, transcript.agents)
                                threads.add(messageThread)
                            }
                        }
                    }
                }
            }

        return appendShowMsgReceivedFlagToLastItemIfSelf(threads)
    }

    // If recent thread item was sent by "self", show message sent flag
    private fun appendShowMsgReceivedFlagToLastItemIfSelf(threads: MutableList<BeaconThreadUI>): MutableList<BeaconThreadUI> {
        // An empty list makes this index -1 and throws, which showConversation reports as a load
        // error.
        val lastItem = threads[threads.size - 1]
        if (lastItem.author == BeaconThreadAuthor.Self) {
            // Removing and then adding the copy keeps it in the last position, since the copy
            // replaces the old item.
            threads.remove(lastItem)
            threads.add(lastItem.copy(showMsgReceivedFlag = true))
        }
        return threads
    }

    private fun createThreadFromChat(
        event: BeaconTranscriptEvent,
        agents: List<BeaconAgent>
    ): BeaconThreadUI {
        val authorId = event.author.id

        val author = if (event.author.isSelf) {
            BeaconThreadAuthor.Self
        } else {
            // Non-self chat authors must appear in the transcript's agents; if one is missing, the
            // not-null assertion throws and the whole load fails.
            agents.find { it.id == authorId }!!.run {
                BeaconThreadAuthor.Customer(
                    this.initials,
                    this.name,
                    this.image
                )
            }
        }

        // Every item starts without the received flag; only the final self-sent item gets it
        // later.
        return BeaconThreadUI(
            event.body,
            author,
            event.createdAt,
            event.attachments,
            false
        )
    }

    /**
     * Message authors come straight from createdBy, so no agent lookup is needed, unlike chat
     * events.
     */
    private fun createThreadFromMessage(thread: BeaconConversationThread): BeaconThreadUI {
        val author =
            if (thread.createdBy.isSelf) {
                BeaconThreadAuthor.Self
            } else {
                thread.run {
                    BeaconThreadAuthor.Customer(
                        thread.createdBy.initials,
                        thread.createdBy.name,
                        thread.createdBy.image
                    )
                }
            }

        return BeaconThreadUI(
            thread.body,
            author,
            thread.createdAt,
            thread.attachments,
            false
        )
    }
}
