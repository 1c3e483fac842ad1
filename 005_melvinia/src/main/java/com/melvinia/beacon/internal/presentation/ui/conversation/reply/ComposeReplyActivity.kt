/*
 * Hosts a screen where the user writes a reply to a conversation, identified by the id put in the
 * launching intent, and can attach files. The activity sends user actions to a Koin-provided
 * MviViewModel as ReplyEvent or ComposeEvent values, and redraws itself from the ViewState and
 * ViewEvent values passed back through renderState and handleEvent. The Initial state dispatches
 * Load with the conversation id. Content states fill the bottom bar, attachment list and message
 * field, and Loading and Error disable the inputs. Success or a Close event sets a result and
 * finishes. A text watcher reports each edit, and it is detached while the screen writes text
 * itself.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation.reply

import beacon.internal.core.mvi.reply.model.Attachment
import beacon.internal.core.mvi.reply.model.AttachmentState
import beacon.internal.core.mvi.reply.model.ComposeEvent
import beacon.internal.core.mvi.reply.model.ReplyEvent
import beacon.internal.core.mvi.reply.model.ReplyState
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextWatcher
import android.view.MenuItem
import com.melvinia.beacon.internal.domain.model.AttachmentError
import com.melvinia.beacon.internal.presentation.common.BeaconBaseActivity
import com.melvinia.beacon.internal.presentation.extensions.getDataUri
import com.melvinia.beacon.internal.presentation.extensions.toSpannableStringBuilder
import com.melvinia.beacon.internal.presentation.extensions.ui.addWatcher
import com.melvinia.beacon.internal.presentation.extensions.ui.attachFile
import com.melvinia.beacon.internal.presentation.extensions.ui.extraString
import com.melvinia.beacon.internal.presentation.extensions.ui.hide
import com.melvinia.beacon.internal.presentation.extensions.ui.pickAttachment
import com.melvinia.beacon.internal.presentation.extensions.ui.reset
import com.melvinia.beacon.internal.presentation.extensions.ui.setEnabledState
import com.melvinia.beacon.internal.presentation.extensions.ui.setTextValue
import com.melvinia.beacon.internal.presentation.extensions.ui.show
import com.melvinia.beacon.internal.presentation.extensions.ui.showMessage
import com.melvinia.beacon.internal.presentation.extensions.ui.updateHint
import com.melvinia.beacon.internal.presentation.extensions.ui.updateHintState
import com.melvinia.beacon.internal.presentation.mvi.base.MviViewModel
import com.melvinia.beacon.internal.presentation.mvi.base.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversation.ModalEvent
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_compose_reply.*
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

internal class ComposeReplyActivity : BeaconBaseActivity() {

    /**
     * Resolved on first access, and the named qualifier selects the Koin binding registered for
     * this screen rather than any other MviViewModel binding.
     */
    override val viewModel: MviViewModel by lazy {
        getViewModel<MviViewModel>(qualifier = named("compose_reply"))
    }

    /**
     * Assigned in setupMessageWatcher during onCreate, and setMessageText removes and re-adds it,
     * so it must exist before any Content state is rendered.
     */
    private lateinit var validationWatcher: TextWatcher
    /**
     * Holds the last attachment map drawn and starts empty, so renderAttachments can skip redraws
     * when an equal map arrives again.
     */
    private var attachments: Map<String, AttachmentState> = emptyMap()

    /**
     * Re-read from the intent on each access, it is the conversation id that start put in, and it
     * is sent with Load, Submit and Close.
     */
    private val messageExtra: String
        get() = this.extraString(EXTRA_MESSAGE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initViews, because the synthetic view properties look up
        // their views in it.
        setContentView(R.layout.hs_beacon_activity_compose_reply)
        setupDependencies()
        initViews()
    }

    private fun initViews() {
        replyMessageInputLayout.updateHint(inputHint())
        setupMessageWatcher()
        updateHeader()
    }

    /**
     * This runs after updateHint in initViews, so this plain hint assignment is the last one
     * applied at startup.
     */
    override fun updateHeader() {
        replyMessageInputLayout.hint = labels.hint
        title = labels.title
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only this request code with RESULT_OK and a non-null data Uri reaches the view model,
        // and cancelled or empty picks are dropped.
        if (requestCode == ATTACHMENT_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                data.getDataUri()?.let {
                    viewModel.dispatch(ReplyEvent.AttachmentPicked(it))
                }
            }
        }
    }

    private fun setupMessageWatcher() {
        // Each change sends the whole current text, not just the edited part.
        validationWatcher = replyMessage.addWatcher {
            viewModel.dispatch(ReplyEvent.MessageChanged(replyMessage.text.toString()))
        }
    }

    /**
     * The toolbar Up arrow behaves like the back button and returns true to consume the click.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                onBackRequested()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    /**
     * super is not called, so closing is left to the view model, which answers with a Close event.
     */
    override fun onBackPressed() {
        onBackRequested()
    }

    /**
     * Sends both the conversation id and the current text, so the view model can decide how to
     * close.
     */
    private fun onBackRequested() {
        viewModel.dispatch(ReplyEvent.Close(messageExtra, replyMessage.text.toString()))
    }

    override fun handleEvent(event: ViewEvent) {
        // Events other than these three fall through the when and are ignored.
        when (event) {
            is ModalEvent.ShowAttachmentError -> showAttachmentError(event.error)
            is ModalEvent.ShowMessageInput -> showMessageInput()
            is ModalEvent.Close -> finishWithResult(event.hasFieldsDisabled)
        }
    }

    private fun closeScreen() {
        finish()
    }

    private fun openAttachmentPicker() {
        pickAttachment()
    }

    private fun showAttachmentError(error: AttachmentError) {
        // An error without a message leaves the container unchanged.
        error.message?.let {
            attachmentContainerView.showMessage(it)
        }
    }

    private fun showMessageInput() {
        // Re-enables the inputs and hides the loading and error views before the hint state is
        // updated.
        showContent()
        replyMessageInputLayout.updateHintState(true, inputHint())
    }

    private fun addAttachment(uri: Uri) {
        attachFile(uri)
    }

    /**
     * Initial starts the flow by asking for a Load. The later states returned by the view model
     * replace it.
     */
    override fun renderState(state: ViewState) {
        when (state) {
            is ReplyState.Content -> {
                with(state) {
                    renderContent(this)
                }
            }
            is ReplyState.Success -> finishWithSuccess()
            is ReplyState.Loading -> showLoading()
            is ReplyState.Error -> showError(state)
            is AttachmentState.Message -> showAttachmentsMessage()
            is AttachmentState.Hint -> showAttachmentsHint()
            is ViewState.Initial -> viewModel.dispatch(ReplyEvent.Load(messageExtra))
        }
    }

    private fun renderContent(content: ReplyState.Content) {
        // The submit lambda reads the field when it is clicked, not when it is rendered, so it
        // sends the latest text.
        replyBottomBar.render(
            content.config.allowAttachments,
            content.mode == 3,
            content.canSubmit,
            { openAttachmentPicker() },
            { submitReply(replyMessage.text.toString()) }
        )
        // A tap on an attachment reattaches it by its original Uri, and a rename is sent as
        // ComposeTextChanged.
        renderAttachments(
            content,
            { addAttachment(it.originalUriAsUri) },
            { viewModel.dispatch(ComposeEvent.ComposeTextChanged(it)) }
        )
        setMessageOrDefault(content.message, content.defaultMessage)
        showContent()
    }

    private fun setMessageOrDefault(message: String, defaultMessage: String) {
        // A non-empty default wins. For example, message "hi" with default "" shows "hi", and
        // default "Hello" shows "Hello".
        when {
            defaultMessage.isEmpty() -> setMessageText(message)
            else -> setMessageText(defaultMessage)
        }
    }

    private fun setMessageText(text: String) {
        val spannableText = text.toSpannableStringBuilder()
        // The text is only written into an empty field, so re-rendering Content never overwrites
        // what the user typed.
        if (replyMessage.text.isNullOrEmpty() &&
            replyMessage.text != spannableText
        ) {
            // Detach the watcher so setting the text does not dispatch a change event
            replyMessage.removeTextChangedListener(validationWatcher)
            replyMessage.setTextValue(text)
            replyMessage.addTextChangedListener(validationWatcher)
        }
    }

    private fun renderAttachments(
        content: ReplyState.Content,
        onAttachmentClick: (Attachment) -> Unit,
        onRename: (String) -> Unit
    ) {
        // Equal maps skip the redraw. For example, a Content that only changes canSubmit leaves
        // the attachment views alone.
        if (attachments != content.attachments) {
            attachments = content.attachments
            // Success and Failure entries both draw their attachments, each through its own render
            // call, and other entry states are skipped.
            content.attachments.values.forEach {
                when (it) {
                    is AttachmentState.Success ->
                        attachmentContainerView.render(
                            it.attachments,
                            onAttachmentClick,
                            onRename
                        )
                    is AttachmentState.Failure ->
                        attachmentContainerView.render(
                            it.attachments,
                            onAttachmentClick,
                            onRename
                        )
                }
            }
        }
    }

    private fun showAttachmentsMessage() {
        attachmentContainerView.showMessage(labels.attachmentsMessage)
    }

    private fun showAttachmentsHint() {
        attachmentContainerView.showMessage(labels.attachmentsHint)
    }

    private fun submitReply(text: String) {
        // The attachments come from the container view's current list, not from the state's map.
        viewModel.dispatch(
            ReplyEvent.Submit(
                messageExtra,
                text,
                attachmentContainerView.getAttachments()
            )
        )
    }

    private fun showContent() {
        setInputsEnabled(true)
        replyError.hide()
        replyLoading.hide()
    }

    /**
     * The inputs stay disabled while loading, so nothing can be edited or resubmitted during a
     * request.
     */
    private fun showLoading() {
        replyLoading.show()
        replyLoading.reset()
        replyError.hide()
        setInputsEnabled(isEnabled = false)
    }

    private fun setInputsEnabled(isEnabled: Boolean) {
        replyMessageInputLayout.setEnabledState(isEnabled)
        attachmentContainerView.setEnabledState(isEnabled)
        replyBottomBar.setEnabledState(isEnabled)
    }

    private fun showError(initialState: ViewState.Error) {
        // Retry resubmits the current text. The inputs stay disabled until a later Content or
        // ShowMessageInput calls showContent.
        replyError.showError(initialState) {
            submitReply(replyMessage.text.toString())
        }
        replyLoading.hide()
        replyLoading.reset()
        setInputsEnabled(isEnabled = false)
    }

    private fun finishWithSuccess() {
        // The caller sees RESULT_OK only after a successful submit.
        setResult(RESULT_OK)
        closeScreen()
    }

    private fun finishWithResult(hasFieldsDisabled: Boolean) {
        // The hasFieldsDisabled flag is mapped to one of two result codes, which the caller
        // receives in onActivityResult.
        if (hasFieldsDisabled) setResult(100) else setResult(101)
        closeScreen()
    }

    companion object Launcher {
        private const val EXTRA_MESSAGE = "com.melvinia.beacon.ui.EXTRA_MESSAGE"
        private const val REPLY_REQUEST = 99
        private const val ATTACHMENT_REQUEST = 1009

        /**
         * Launches for a result under REPLY_REQUEST, so the calling activity receives the codes
         * set by finishWithSuccess and finishWithResult.
         */
        fun start(
            context: Activity,
            conversationId: String
        ) {
            val intent = Intent(context, ComposeReplyActivity::class.java)
            intent.putExtra(EXTRA_MESSAGE, conversationId)
            context.startActivityForResult(intent, REPLY_REQUEST)
        }
    }
}
