/*
 * Hosts the screen for writing a reply to a conversation. User input and lifecycle callbacks
 * become ComposerAction dispatches to the view model. The view model answers in two ways:
 * renderState receives ReplyState snapshots, and handleEvent receives one-shot ReplyEvent values.
 * A ViewState.Idle state triggers LoadForm for the conversation id taken from the intent extra,
 * and later Form states fill the bottom bar, attachment list and text field. Back and home never
 * finish the screen directly; they dispatch CloseScreen and wait for CloseReplyScreen to choose
 * the result code.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextWatcher
import android.view.MenuItem
import com.melvinia.beacon.internal.core.event.ComposerAction
import com.melvinia.beacon.agent.Attachment
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.presentation.common.BaseActivity
import com.melvinia.beacon.internal.presentation.common.widget.BeaconErrorView.ErrorAction
import com.melvinia.beacon.internal.presentation.common.widget.BeaconErrorView.ErrorType.BeaconViewStateError
import com.melvinia.beacon.internal.presentation.extensions.dataUri
import com.melvinia.beacon.internal.presentation.extensions.toSpannableStringBuilder
import com.melvinia.beacon.internal.presentation.extensions.views.addTextWatcher
import com.melvinia.beacon.internal.presentation.extensions.views.getIntentStringExtra
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.hideKeyboard
import com.melvinia.beacon.internal.presentation.extensions.views.initialState
import com.melvinia.beacon.internal.presentation.extensions.views.openFileFromUri
import com.melvinia.beacon.internal.presentation.extensions.views.openFileSelector
import com.melvinia.beacon.internal.presentation.extensions.views.setTextAndSelect
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.extensions.views.showError
import com.melvinia.beacon.internal.presentation.extensions.views.showOrHide
import com.melvinia.beacon.internal.presentation.extensions.views.snack
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_compose_reply.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class ComposeReplyActivity : BaseActivity() {

    /**
     * Resolved through Koin under the "compose_reply" qualifier, so a view model must be
     * registered under that name or the first access fails.
     */
    override val stateStore: LegacyViewModel by viewModel(named("compose_reply"))
    /**
     * The last attachment map handed to the container view, compared with each new Form state so
     * the container is redrawn only when the map changes.
     */
    private var attachments: Map<String, Attachment> = emptyMap()
    /**
     * Kept as a field so setReplyText can detach it while writing text programmatically; lateinit
     * means setupTextWatcher must run before the first Form render.
     */
    private lateinit var validationWatcher: TextWatcher

    /**
     * The conversation id that start puts in the intent, read again on every access.
     */
    private val extraMessage: String
        get() = getIntentStringExtra("com.melvinia.beacon.ui.EXTRA_MESSAGE")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_compose_reply)
        setupBackNavigation()
        setupViews()
    }

    private fun setupViews() {
        with(replyMessageInputLayout) {
            initialState(beaconTheme)
        }
        setupTextWatcher()
        initViews()
    }

    private fun setupTextWatcher() {
        validationWatcher =
            replyMessage.addTextWatcher {
                // Each edit revalidates the whole current text, not only the changed part.
                stateStore.dispatch(ComposerAction.ValidateForm(replyMessage.text.toString()))
            }
    }

    override fun initViews() {
        replyMessageInputLayout.hint = stringResolver.hint()
        title = stringResolver.title()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful result for request code 1009 is forwarded; a cancelled picker or a
        // null data Uri dispatches nothing.
        if (requestCode == 1009 && resultCode == Activity.RESULT_OK) {
            data.dataUri?.let { uri -> stateStore.dispatch(ComposerAction.AttachmentSelected(uri)) }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            // Consuming the up button here makes it save a draft instead of finishing the screen.
            android.R.id.home -> {
                saveDraft()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    /**
     * super is not called, so back never closes the screen by itself; closing waits for the
     * CloseReplyScreen event.
     */
    override fun onBackPressed() {
        saveDraft()
    }

    private fun saveDraft() {
        // Sends both the conversation id and the current text, and the view model's answer arrives
        // later as CloseReplyScreen.
        stateStore.dispatch(ComposerAction.CloseScreen(extraMessage, replyMessage.text.toString()))
    }

    override fun renderState(state: ViewState) {
        // ReplyState.Idle shows the spinner, while the base ViewState.Idle is the starting state
        // that asks for the form to load.
        when (state) {
            is ReplyState.Form -> renderContent(state)
            is ReplyState.Sent -> finishWithSuccess()
            is ReplyState.Idle -> showLoading()
            is ReplyState.Failed -> showViewStateError(state)
            is ViewState.Idle -> stateStore.dispatch(ComposerAction.LoadForm(extraMessage))
        }
    }

    override fun handleEvent(event: LegacyEvent) {
        when (event) {
            is ReplyEvent.CloseReplyScreen -> finishWithResult(event.hasDraft)
            is ReplyEvent.EnableReply -> enableReply()
            is ReplyEvent.OpenFilePicker -> openFileSelector()
            is ReplyEvent.AttachmentUploadError -> showAttachmentError(event.exception)
            is ReplyEvent.RefreshAttachments -> showAttachmentLimit()
        }
    }

    private fun closeScreen() {
        finish()
    }

    private fun showAttachmentError(exception: AttachmentUploadException) {
        exception.message?.let { nonNullMessage -> attachmentContainerView.snack(nonNullMessage) }
    }

    private fun renderContent(state: ReplyState.Form) {
        // The second flag is true only when exactly three attachments are present.
        replyBottomBar.render(
            state.contactFormConfigApi.allowAttachments,
            state.attachments.size == 3,
            state.formValid,
            attachmentClick = { stateStore.dispatch(ComposerAction.Dismiss) },
            sendClick = { sendReply(replyMessage.text.toString()) }
        )
        renderAttachments(
            state,
            onAttachmentClicked = { addAttachment(it.uri) },
            onAttachmentRemoved = { fileName -> stateStore.dispatch(ComposerAction.DeleteAttachment(fileName)) }
        )
        setDraftText(state.message, state.draft)
        hideStatusViews()
    }

    private fun setDraftText(message: String, draft: String) {
        // A non-empty draft wins over the message: message "Hi" with draft "Hi there" shows "Hi
        // there", and an empty draft shows "Hi".
        if (draft.isEmpty()) {
            setReplyText(message)
        } else {
            setReplyText(draft)
        }
    }

    private fun setReplyText(reply: String) {
        val replyText = reply.toSpannableStringBuilder()

        // Text already in the field is never overwritten, so the re-renders that follow each
        // keystroke leave the user's input and cursor alone.
        if (!(replyMessage.text.isNullOrEmpty()) || (replyMessage.text == replyText)) {
            return
        }

        with(replyMessage) {
            // Removing the watcher around the write stops the programmatic text from dispatching
            // ValidateForm.
            removeTextChangedListener(validationWatcher)
            setTextAndSelect(reply)
            addTextChangedListener(validationWatcher)
        }
    }

    private fun renderAttachments(
        state: ReplyState.Form,
        onAttachmentClicked: (Attachment) -> Unit,
        onAttachmentRemoved: (String) -> Unit
    ) {
        // Map equality compares contents, so a new but equal map from a later state skips the
        // redraw.
        if (attachments != state.attachments) {
            attachments = state.attachments
            attachmentContainerView.render(attachments, onAttachmentClicked, onAttachmentRemoved)
        }
    }

    private fun addAttachment(uri: Uri) {
        openFileFromUri(uri)
    }

    private fun finishWithResult(hasDraft: Boolean) {
        // 100 when a draft is kept, 101 otherwise
        if (hasDraft) {
            setResult(100)
        } else {
            setResult(101)
        }
        closeScreen()
    }

    private fun finishWithSuccess() {
        // Sent state reports RESULT_OK, unlike the 100 and 101 codes used when the user closes
        // without sending.
        setResult(Activity.RESULT_OK)
        closeScreen()
    }

    private fun showAttachmentLimit() {
        attachmentContainerView.snack(stringResolver.attachmentLimitMessage())
    }

    private fun enableReply() {
        hideStatusViews()
        replyMessageInputLayout.showError(true, beaconTheme)
    }

    private fun sendReply(message: String) {
        // Attachments are read from the container view's list, not from the cached map.
        stateStore.dispatch(ComposerAction.SendReply(extraMessage, message, attachmentContainerView.attachmentList))
    }

    /**
     * Brings the form back after loading or an error has hidden it.
     */
    private fun hideStatusViews() {
        setInputEnabled(true)
        errorView.hide()
        beaconLoading.hide()
    }

    private fun showLoading() {
        beaconLoading.show()
        beaconLoading.hideKeyboard()
        errorView.hide()
        setInputEnabled(false)
    }

    private fun setInputEnabled(enabled: Boolean) {
        replyMessageInputLayout.showOrHide(enabled)
        attachmentContainerView.showOrHide(enabled)
        replyBottomBar.showOrHide(enabled)
    }

    /**
     * The retry action resends the current text, so it repeats the send rather than the form load.
     */
    private fun showViewStateError(viewState: ViewState.ViewStateError) {
        errorView.setErrorType(
            BeaconViewStateError(
                viewState.exception,
                ErrorAction(
                    onAction = {
                        sendReply(replyMessage.text.toString())
                    }
                )
            )
        ).show()
        beaconLoading.hide()
        beaconLoading.hideKeyboard()
        setInputEnabled(false)
    }

    companion object {

        fun start(
            context: Activity,
            conversationId: String
        ) {
            val intent = Intent(context, ComposeReplyActivity::class.java)
            intent.putExtra("com.melvinia.beacon.ui.EXTRA_MESSAGE", conversationId)
            // The caller receives request code 99 in its onActivityResult, with RESULT_OK, 100 or
            // 101.
            context.startActivityForResult(intent, 99)
        }
    }
}
