/*
 * Drives the reply composer: dispatchAction routes each composer action to a handler that either
 * updates a single cached reply form and posts it as view state, or emits a one-off reply event.
 * LoadForm should arrive first, because the attachment handlers read the form without an
 * initialization check. Attachment preparation and sending run in coroutines that move between the
 * IO and UI contexts. A shared sending flag, also cleared by the exception handler, decides
 * whether closing the screen saves the draft.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

import android.net.Uri
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.agent.Attachment
import com.melvinia.beacon.cache.DraftStore
import com.melvinia.beacon.conversation.results.SendReplyUseCase
import com.melvinia.beacon.internal.core.event.ComposerAction
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal class ComposeReplyReducer(
    private val sendReplyUseCase: SendReplyUseCase,
    private val datastore: BeaconDatastore,
    private val draftsProvider: DraftStore,
    private val attachmentHelper: AttachmentHelper,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = (Dispatchers.IO)
) : BaseBeaconViewStateReducer() {

    /**
     * Any exception not caught inside a launched coroutine lands here and clears the sending flag,
     * so a failed send does not keep handleSend from saving the draft afterwards.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, _ ->
        setSending(false)
    }

    private val scope = GlobalScope + exceptionHandler

    private val subject: String = ""
    /**
     * Both are set only by the first loadDraft call; reading form before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var originalDraft: String
    private lateinit var form: ReplyState.Form

    /**
     * Raised when a send starts and cleared on its result or on a failure; handleSend reads it.
     */
    private var isSending = false

    /**
     * Actions not matched below post ViewState.Empty.
     */
    override fun dispatchAction(action: ViewAction, currentState: ViewState) = when (action) {
        // The attachment button of the bottom bar
        is ComposerAction.Dismiss -> {
            onAttachmentClick()
        }
        is ComposerAction.AttachmentSelected -> attachFile(action.fileUri)
        is ComposerAction.DeleteAttachment -> removeAttachment(action.fileName)
        is ComposerAction.LoadForm -> loadDraft(action.conversationId)
        // Sent by the text watcher on every change of the reply text
        is ComposerAction.ValidateForm -> updateText(action.message)
        is ComposerAction.CloseScreen -> handleSend(action.conversationId, action.draft)
        is ComposerAction.SendReply -> submitReply(
            action.conversationId,
            action.message,
            action.attachments
        )
        else -> postViewState(ViewState.Empty)
    }

    private fun onAttachmentClick() {
        // When three attachments are already held, the file picker is not opened and a refresh
        // event is posted instead.
        if (isAttachmentsFull()) {
            postViewEvent(ReplyEvent.RefreshAttachments)
        } else {
            postViewEvent(ReplyEvent.OpenFilePicker)
        }
    }

    /**
     * Full with exactly three attachments; message text is ignored here.
     */
    private fun isAttachmentsFull(): Boolean =
        form.attachments.count() == 3

    private fun attachFile(uri: Uri) {
        // Preparation runs on ioContext; only AttachmentUploadException becomes an error event,
        // and any other failure goes to the exception handler.
        scope.launch(ioContext) {
            try {
                val attachment = attachmentHelper.prepareAttachment(uri)
                // The form update and its posting happen back on uiContext.
                withContext(uiContext) { addAttachment(attachment) }
            } catch (e: AttachmentUploadException) {
                postViewEvent(ReplyEvent.AttachmentUploadError(e))
            }
        }
    }

    private fun addAttachment(attachment: Attachment) {
        // Keyed by file name, so an attachment with an existing name replaces the old entry.
        val attachments = form.attachments.toMutableMap()
        attachments[attachment.nameWithExtension] = attachment

        (form.copy(
            attachments = attachments,
            formValid = canSendReply(
                form.message,
                attachments.values.toList()
            )
        )).run {
            // The new form is stored before it is posted, so later handlers build on the state the
            // view last received.
            form = this
            postViewState(this)
        }
    }

    private fun removeAttachment(fileName: String) {
        // An unknown name leaves the map unchanged, but the form is still re-posted.
        val attachments = form.attachments.toMutableMap()
        attachments.remove(fileName)

        (form.copy(
            attachments = attachments,
            formValid = canSendReply(
                form.message,
                attachments.values.toList()
            )
        )).run {
            form = this
            postViewState(this)
        }
    }

    private fun loadDraft(conversationId: String) {
        // Only the first call reads the draft store and builds the form, with formValid true when
        // the stored draft is non-empty even though the message is not taken from it; later calls
        // re-post the cached form unchanged.
        if (!::form.isInitialized) {
            val options = datastore.contactFormOptions
            originalDraft = draftsProvider.getDraft(conversationId)

            // The stored draft is handed over once; the message itself starts empty
            ReplyState.Form(
                contactFormConfigApi = options,
                attachments = emptyMap(),
                formValid = originalDraft.isNotEmpty(),
                message = subject,
                draft = originalDraft
            ).run {
                form = this
                postViewState(this)
            }
        } else {
            postViewState(form)
        }
    }

    private fun updateText(text: String) {
        // Before LoadForm, text changes post Idle instead of creating a form; after it, each edit
        // also resets draft to subject.
        if (::form.isInitialized) {
            form.copy(
                message = text,
                formValid = canSendReply(
                    text, form.attachments.values.toList()
                ),
                draft = subject
            ).run {
                form = this
                postViewState(this)
            }
        } else {
            postViewState(ViewState.Idle)
        }
    }

    /**
     * A reply is sendable with at least one attachment or any non-whitespace text: "  " with no
     * attachments gives false, while "" with one attachment gives true.
     */
    private fun canSendReply(
        message: String,
        attachments: List<Attachment>
    ) = attachments.isNotEmpty() || message.isNotBlank()

    private fun handleSend(conversationId: String, message: String) {
        // While a send is in flight, closing neither saves a draft nor posts the close event; it
        // only posts Idle.
        if (isSending) {
            postViewState(ReplyState.Idle)
        } else {
            saveDraft(conversationId, message)
        }
    }

    private fun saveDraft(conversationId: String, message: String) {
        draftsProvider.saveDraft(conversationId, message)
        // The text is saved even when blank, but hasDraft is false for input such as "   ".
        val hasDraft = message.isNotBlank()
        postViewEvent(ReplyEvent.CloseReplyScreen(hasDraft))
    }

    private fun submitReply(
        conversationId: String,
        message: String,
        attachments: List<Attachment>
    ) {
        // Validity is checked against the action's own message and attachments, not against the
        // cached form.
        val canSend = canSendReply(message, attachments)

        if (!canSend) {
            postViewEvent(ReplyEvent.EnableReply)
            return
        }

        // The flag is raised and Idle posted on uiContext before the send switches to ioContext;
        // the result state is posted from ioContext after the flag is cleared.
        scope.launch(uiContext) {
            setSending(true)
            postViewState(ReplyState.Idle)
            withContext(ioContext) {
                val state = sendReplyUseCase.sendReply(conversationId, message, attachments)
                setSending(false)
                postViewState(state)
            }
        }
    }

    /**
     * The exception handler also calls this with false.
     */
    fun setSending(sending: Boolean) {
        isSending = sending
    }
}
