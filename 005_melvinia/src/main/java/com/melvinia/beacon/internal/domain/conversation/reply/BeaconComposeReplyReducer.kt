/*
 * Turns compose-reply actions into view states and one-shot events for a reply screen. `reduce`
 * routes each action, and loading, typing and attachment updates all rewrite one cached form and
 * republish it on the state stream. `loadForm` has to run before `validateForm`, attachment
 * updates or `saveDraft`, because those read the lateinit form and `originalDraft`. Sending starts
 * a coroutine on `uiContext` and runs the network call on `ioContext`. It then identifies the
 * customer, clears the draft and reports either success or the caught exception.
 */
package com.melvinia.beacon.internal.domain.conversation.reply

import android.arch.lifecycle.MutableLiveData
import android.support.annotation.VisibleForTesting

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.BeaconDraftsProvider
import com.melvinia.beacon.internal.api.BeaconApiClient
import com.melvinia.beacon.internal.domain.attachments.BeaconAttachmentsReducer
import com.melvinia.beacon.internal.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.store.AttachmentAction
import com.melvinia.beacon.internal.store.AttachmentState
import com.melvinia.beacon.internal.store.AttachmentsViewState
import com.melvinia.beacon.internal.store.BeaconAction
import com.melvinia.beacon.internal.store.BeaconEvent
import com.melvinia.beacon.internal.store.BeaconViewState
import com.melvinia.beacon.internal.store.BeaconViewStateReducer
import com.melvinia.beacon.internal.store.ComposeReplyAction
import com.melvinia.beacon.internal.store.ReplyViewState
import com.melvinia.beacon.internal.store.SingleLiveEvent

import kotlin.coroutines.experimental.CoroutineContext

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

class BeaconComposeReplyReducer(
    private val service: BeaconReplyService,
    private val attachmentReducer: BeaconAttachmentsReducer,
    private val apiClient: BeaconApiClient,
    private val datastore: BeaconDatastore,
    private val draftsProvider: BeaconDraftsProvider,
    private val uiContext: CoroutineContext = UI,
    private val ioContext: CoroutineContext = CommonPool
) : BeaconViewStateReducer {

    private val stateStream = MutableLiveData<BeaconViewState>()
    private val eventStream = SingleLiveEvent<BeaconEvent>()

    /**
     * Each update copies this form and pushes the copy, so later actions build on the last
     * published form.
     */
    private lateinit var form: ReplyViewState.Form

    /**
     * Holds the draft as it was when the form was first built, and `saveDraft` compares against
     * it.
     */
    private lateinit var originalDraft: String

    @VisibleForTesting
    fun setForm(testForm: ReplyViewState.Form) {
        form = testForm
    }

    override fun subscribeToViewStates(): MutableLiveData<BeaconViewState> = stateStream
    override fun subscribeToEvents(): SingleLiveEvent<BeaconEvent> = eventStream
    /**
     * `postValue` allows pushes from any thread, but LiveData may deliver only the latest value if
     * several are posted before the main thread runs.
     */
    override fun pushState(viewState: BeaconViewState) = stateStream.postValue(viewState)
    override fun pushEvent(viewState: BeaconEvent) = eventStream.postValue(viewState)

    override fun reduce(action: BeaconAction, previousState: BeaconViewState) {
        // Any action not matched here falls to the else branch and publishes
        // `BeaconViewState.Empty`.
        when (action) {
            is AttachmentAction -> handleAttachment(action)
            is ComposeReplyAction.LoadForm -> loadForm(action.conversationId)
            is ComposeReplyAction.ValidateForm -> validateForm(action.message)
            is ComposeReplyAction.SaveDraft -> saveDraft(action.conversationId, action.draft)
            is ComposeReplyAction.SendReply -> sendReply(
                action.conversationId,
                action.message,
                action.attachments
            )

            is ComposeReplyAction.SelectAttachment -> pushEvent(BeaconEvent.SelectAttachment)
            else -> pushState(BeaconViewState.Empty)
        }
    }

    private fun handleAttachment(action: BeaconAction) {
        // The callback gets an attachment's new state and its filename. The three error states are
        // pushed alone, leaving the form untouched, while every other state is stored in the form.
        attachmentReducer.reduce(action, { attachmentViewState, filename ->
            when (attachmentViewState) {
                is AttachmentsViewState.TooManyAttachments,
                is AttachmentsViewState.DownloadingError,
                is AttachmentsViewState.DeleteAttachmentError -> pushState(attachmentViewState)

                is AttachmentsViewState.DownloadedAttachment -> {
                    pushEvent(BeaconEvent.AttachmentDownloaded(attachmentViewState.downloadedFile))
                    pushAttachmentUpdateToForm(filename, attachmentViewState)
                }

                else -> pushAttachmentUpdateToForm(filename, attachmentViewState)
            }
        })
    }

    private fun pushAttachmentUpdateToForm(
        filename: String,
        attachmentViewState: AttachmentsViewState
    ) {
        // Copies the map and replaces the entry keyed by filename, so a repeated filename
        // overwrites. With message "hi" and one attachment still uploading, `canSend` is false,
        // and it turns true once that entry changes.
        val attachments = form.attachments.toMutableMap()
        attachments[filename] = attachmentViewState
        form = form.copy(
            attachments = attachments,
            canSend = form.message.isNotBlank() && !isUploadingAttachments(attachments)
        )

        pushState(form)
    }

    private fun isUploadingAttachments(attachments: Map<String, AttachmentsViewState>) =
        attachments.values.any {
            // Only an `UploadingAttachment` whose inner state is `Uploading` blocks sending.
            it is AttachmentsViewState.UploadingAttachment && it.attachmentState is AttachmentState.Uploading
        }

    private fun loadForm(conversationId: String) {
        // Reopening reuses the cached form, keeping typed text and attachments; `conversationId`
        // is ignored on this path.
        if (this::form.isInitialized) {
            pushState(form)
        } else {
            val formOptions = datastore.getContactFormOptions()
            originalDraft = draftsProvider.conversationDraft(conversationId)

            // The message starts empty, the boolean argument is true only when a stored draft
            // exists, and the draft itself goes last.
            form = ReplyViewState.Form(formOptions, "", emptyMap(), originalDraft.isNotEmpty(), originalDraft)
            pushState(form)
        }
    }

    private fun validateForm(message: String) {
        form = form.copy(
            message = message,
            canSend = message.isNotBlank() && !isUploadingAttachments(form.attachments),
            draft = message
        )

        pushState(form)
    }

    private fun saveDraft(conversationId: String, draft: String) {
        draftsProvider.setConversationDraft(conversationId, draft)
        // Uses `form.draft`, not the `draft` argument. Opening with an empty draft and typing "hi"
        // gives true.
        val shouldRefresh = originalDraft != form.draft
        pushEvent(BeaconEvent.Close(shouldRefresh))
    }

    private fun sendReply(conversationId: String, message: String, attachments: List<String>) {
        // A blank message is rejected before any coroutine starts.
        if (message.isBlank()) {
            pushState(ReplyViewState.MissingMessage)
        } else {
            launch(uiContext) {
                try {
                    pushState(ReplyViewState.SendingReply)

                    // Awaiting keeps the order, so identification and draft removal run only after
                    // the send succeeds. An exception from any step reaches the catch as
                    // `SendReplyError`.
                    async(ioContext) {
                        service.sendReply(conversationId, message, attachments)
                    }.await()

                    identifyCustomer()

                    removeDraft(conversationId)

                    pushState(ReplyViewState.ReplySent)
                } catch (e: Exception) {
                    pushState(ReplyViewState.SendReplyError(e))
                }
            }
        }
    }

    // Identifies the customer only while the datastore still asks for it
    private suspend fun identifyCustomer() {
        // The flag stays set only when the API answers `NOT_CREATED`, so identification repeats on
        // later sends until then.
        if (datastore.shouldIdentifyCustomer) {
            val beaconUser = datastore.getBeaconUser()
            async(ioContext) {
                val customerStatus = apiClient.identifyCustomer(beaconUser)
                datastore.shouldIdentifyCustomer = customerStatus == BeaconCustomerStatus.NOT_CREATED
            }.await()
        }
    }

    /**
     * Called on `uiContext`, outside any async block.
     */
    private fun removeDraft(conversationId: String) {
        draftsProvider.resetConversationDraft(conversationId)
    }
}
