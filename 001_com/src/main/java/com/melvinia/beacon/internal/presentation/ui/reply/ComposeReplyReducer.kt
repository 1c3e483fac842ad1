package com.melvinia.beacon.internal.presentation.ui.reply

import android.net.Uri
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.data.drafts.DraftsProvider
import com.melvinia.beacon.internal.domain.usecase.conversation.SendReplyUseCase
import com.melvinia.beacon.core.presentation.contract.reply.AttachFile
import com.melvinia.beacon.core.presentation.contract.reply.LoadDraft
import com.melvinia.beacon.core.presentation.contract.reply.RemoveAttachment
import com.melvinia.beacon.core.presentation.contract.reply.SendRequest
import com.melvinia.beacon.core.presentation.contract.reply.SubmitReply
import com.melvinia.beacon.core.presentation.contract.reply.UpdateText
import com.melvinia.beacon.core.presentation.contract.reply.ValidateForm
import com.melvinia.beacon.form.model.PendingAttachment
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

class ComposeReplyReducer(
    private val sendReplyUseCase: SendReplyUseCase,
    private val datastore: BeaconDatastore,
    private val draftsProvider: DraftsProvider,
    private val attachmentHelper: AttachmentHelper,
    private val uiContext: CoroutineContext = (Dispatchers.Main),
    private val ioContext: CoroutineContext = (Dispatchers.IO)
) : BaseBeaconViewStateReducer() {

    /**
     * Clears the sending flag when a launched job fails with anything not caught inside it, so a
     * later SendRequest is not treated as still in flight.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, _ ->
        setSending(false)
    }

    private val scope = GlobalScope + exceptionHandler

    private val subject: String = ""
    /**
     * Set on the first LoadDraft; the other handlers read it directly, so it must be loaded first.
     */
    private lateinit var originalDraft: String
    private lateinit var form: ReplyState.Form

    private var isSending = false

    override fun reduce(action: ViewAction, previousState: ViewState) = when (action) {
        is ValidateForm -> {
            emitFormReadiness()
        }
        is AttachFile -> attachFile(action.uri)
        is RemoveAttachment -> removeAttachment(action.id)
        is LoadDraft -> loadDraft(action.conversationId)
        is UpdateText -> updateText(action.text)
        is SendRequest -> handleSend(action.conversationId, action.message)
        is SubmitReply -> submitReply(
            action.conversationId,
            action.message,
            action.attachments
        )
        else -> postStateAsync(ViewState.HiddenState)
    }

    private fun emitFormReadiness() {
        if (isFormComplete()) {
            sendEventAsync(ComposeReplyAction.ReplyComplete)
        } else {
            sendEventAsync(ComposeReplyAction.ReplyIncomplete)
        }
    }

    /**
     * Complete only with exactly three attachments; message text is ignored here.
     */
    private fun isFormComplete(): Boolean =
        form.attachments.count() == 3

    /**
     * Only AttachmentUploadException becomes an error event; any other failure goes to the
     * exception handler.
     */
    private fun attachFile(uri: Uri) {
        scope.launch(ioContext) {
            try {
                val attachment = attachmentHelper.createAttachment(uri)
                addAttachment(attachment)
            } catch (e: AttachmentUploadException) {
                sendEventAsync(ComposeReplyAction.AttachmentUploadError(e))
            }
        }
    }

    private fun addAttachment(attachment: PendingAttachment) {
        // Keyed by id, so an attachment with an existing id replaces the old entry.
        val attachments = form.attachments.toMutableMap()
        attachments[attachment.id] = attachment

        (form.copy(
            attachments = attachments,
            formValid = canSendReply(
                form.message,
                attachments.values.toList()
            )
        )).run {
            form = this
            postStateAsync(this)
        }
    }

    private fun removeAttachment(attachmentId: String) {
        // An unknown id leaves the map unchanged, but the form is still re-posted.
        val attachments = form.attachments.toMutableMap()
        attachments.remove(attachmentId)

        (form.copy(
            attachments = attachments,
            formValid = canSendReply(
                form.message,
                attachments.values.toList()
            )
        )).run {
            form = this
            postStateAsync(this)
        }
    }

    private fun loadDraft(conversationId: String) {
        // Only the first load reads options and the stored draft; later loads re-post the cached
        // form.
        if (!::form.isInitialized) {
            val options = datastore.getContactFormOptions()
            originalDraft = draftsProvider.loadDraft(conversationId)

            // The stored draft is handed over once; the message itself starts empty
            ReplyState.Form(
                contactFormConfigApi = options,
                attachments = emptyMap(),
                formValid = originalDraft.isNotEmpty(),
                message = subject,
                draft = originalDraft
            ).run {
                form = this
                postStateAsync(this)
            }
        } else {
            postStateAsync(form)
        }
    }

    private fun updateText(text: String) {
        if (::form.isInitialized) {
            // Once typing starts, the draft is replaced by subject, so the stored draft is handed
            // over only on first load.
            form.copy(
                message = text,
                formValid = canSendReply(
                    text, form.attachments.values.toList()
                ),
                draft = subject
            ).run {
                form = this
                postStateAsync(this)
            }
        } else {
            postStateAsync(ViewState.IdleState)
        }
    }

    /**
     * Example: "  " with no attachments cannot be sent; an empty message with one attachment can.
     */
    private fun canSendReply(
        message: String,
        attachments: List<PendingAttachment>
    ) = attachments.isNotEmpty() || message.isNotBlank()

    private fun handleSend(conversationId: String, message: String) {
        // While a reply is in flight, the draft is neither saved nor is the screen closed.
        if (isSending) {
            postStateAsync(ReplyState.Idle)
        } else {
            saveDraft(conversationId, message)
        }
    }

    private fun saveDraft(conversationId: String, message: String) {
        draftsProvider.saveDraft(conversationId, message)
        // A whitespace-only message is still saved but reports no draft.
        val hasDraft = message.isNotBlank()
        sendEventAsync(ComposeReplyAction.CloseReplyScreen(hasDraft))
    }

    private fun submitReply(
        conversationId: String,
        message: String,
        attachments: List<PendingAttachment>
    ) {
        // Checks the arguments passed in, not form.formValid.
        val canSend = canSendReply(message, attachments)

        if (!canSend) {
            sendEventAsync(ComposeReplyAction.InvalidReply)
            return
        }

        scope.launch(uiContext) {
            // Sets the flag before the network call so that a SendRequest during the send is
            // ignored.
            setSending(true)
            postStateAsync(ReplyState.Idle)
            withContext(ioContext) {
                val state = sendReplyUseCase.sendReply(conversationId, message, attachments)
                // Cleared before the result is posted.
                setSending(false)
                postStateAsync(state)
            }
        }
    }

    fun setSending(sending: Boolean) {
        isSending = sending
    }
}
