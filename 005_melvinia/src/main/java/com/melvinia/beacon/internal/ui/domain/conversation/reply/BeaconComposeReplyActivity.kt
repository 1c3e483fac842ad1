/*
 * Shows a bottom-sheet composer for replying to one message, whose id comes from the launching
 * intent. Every user action goes to a state view model as a ComposeAction. The screen is redrawn
 * from the LiveData state and event streams it observes. Content states fill the bottom bar, the
 * attachment list and the text field, while loading, error and sent states swap the visible views
 * or close the screen. Events pick the result code the caller receives, and back, tapping outside
 * and hiding the sheet all go through dismiss.
 */
package com.melvinia.beacon.internal.ui.domain.conversation.reply

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.Observer
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.melvinia.beacon.core.common.di.ViewModelKey
import com.melvinia.beacon.core.common.store.BeaconErrors
import com.melvinia.beacon.core.common.store.BeaconEvent
import com.melvinia.beacon.core.common.store.StateViewModel
import com.melvinia.beacon.core.ui.compose.Attachment
import com.melvinia.beacon.core.ui.compose.AttachmentAction
import com.melvinia.beacon.core.ui.compose.AttachmentErrorEvent
import com.melvinia.beacon.core.ui.compose.AttachmentSelectedEvent
import com.melvinia.beacon.core.ui.compose.AttachmentState
import com.melvinia.beacon.core.ui.compose.ComposeAction
import com.melvinia.beacon.core.ui.compose.ComposeState
import com.melvinia.beacon.core.ui.compose.ReplyErrorEvent
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconAttachmentsView
import com.melvinia.beacon.internal.ui.common.widget.BeaconComposerBottomBar
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.ui.extensions.getDataUri
import com.melvinia.beacon.internal.ui.extensions.getIntentStringExtra
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.openFileFromUri
import com.melvinia.beacon.internal.ui.extensions.openFileSelector
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.extensions.toSpannableStringBuilder
import com.melvinia.beacon.internal.ui.extensions.afterTextChanged
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.setTextAndSelect
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class BeaconComposeReplyActivity : BeaconBaseActivity() {

    /**
     * Resolved by Koin under the COMPOSE_REPLY qualifier name; everything the screen does is
     * routed through its interpret method.
     */
    private val viewModel by viewModel<StateViewModel>(named(ViewModelKey.COMPOSE_REPLY.name))

    /**
     * Each view lookup is lazy and caches its first result, so none of these may be touched before
     * setContentView runs in onCreate.
     */
    private val composeContainer by lazy { findViewById<ScrollView>(R.id.compose_reply_container) }
    private val message by lazy { findViewById<AppCompatEditText>(R.id.beacon_send_reply_message) }
    private val heading by lazy { findViewById<TextView>(R.id.beacon_send_reply_heading) }

    private val composerBottomBar by lazy {
        findViewById<BeaconComposerBottomBar>(R.id.beacon_send_reply_bottom_bar)
    }

    private val attachmentView by lazy {
        findViewById<BeaconAttachmentsView>(R.id.beacon_send_reply_attachments)
    }

    private val beaconLoading by lazy { findViewById<BeaconLoadingView>(R.id.beacon_message_loading) }
    private val beaconMessage by lazy { findViewById<BeaconMessageView>(R.id.beacon_message_error_view) }
    /**
     * A getter, not a stored value, so each action rereads the extra that start() put into the
     * intent.
     */
    private val messageId get() = getIntentStringExtra(EXTRA_MESSAGE)

    /**
     * Holds the attachment map rendered most recently; it starts empty, so the first non-empty map
     * from the state is always drawn.
     */
    private var attachmentStates: Map<String, AttachmentState> = mapOf()

    /**
     * Assigned in setupMessageWatcher during onCreate, before any state arrives;
     * replaceMessageText needs it to detach and reattach the listener.
     */
    private lateinit var validationWatcher: TextWatcher

    private val bottomSheet by lazy { findViewById<FrameLayout>(R.id.bottom_sheet) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_compose_reply)

        initViews()
        observeViewModel()

        // ReplyOpened is sent only on a fresh start, not when the activity is recreated from saved
        // state.
        if (savedInstanceState == null) {
            viewModel.interpret(ComposeAction.ReplyOpened(messageId))
        }
    }

    private fun initViews() {
        setupBottomSheet()
        // A tap outside the sheet is handled the same way as back.
        findViewById<View>(R.id.touch_outside).setOnClickListener { dismiss() }
        setupMessageWatcher()
        bindContent()
    }

    override fun bindContent() {
        message.hint = stringResolver().messageHint()
        heading.text = stringResolver().replyHeading()
    }

    private fun setupBottomSheet() {
        val behaviour = BottomSheetBehavior.from(bottomSheet)
        // Opens fully expanded and can be swiped away; reaching STATE_HIDDEN calls dismiss.
        behaviour.state = BottomSheetBehavior.STATE_EXPANDED
        behaviour.isHideable = true
        behaviour.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dismiss()
                }
            }
        })
    }

    private fun setupMessageWatcher() {
        // Sends the whole current text on every edit; the returned watcher is kept so programmatic
        // text changes can bypass it.
        validationWatcher = message.afterTextChanged {
            viewModel.interpret(ComposeAction.MessageChanged(message.text.toString()))
        }
    }

    private fun dismiss() {
        // Does not finish the activity itself; the screen closes only when the view model answers
        // with an event or state handled below.
        viewModel.interpret(ComposeAction.SendReply(messageId, message.text.toString()))
    }

    private fun finishActivity() {
        finish()
        // Applies the slide-down transition after finish so the sheet animates out.
        overrideExitAnimation()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results with request code 1009 and RESULT_OK are read; a missing data URI or any
        // other result adds nothing.
        if (requestCode == 1009 && resultCode == Activity.RESULT_OK) {
            data
                .getDataUri()
                ?.let { viewModel.interpret(ComposeAction.AttachmentAdded(it)) }
        }
    }

    private fun overrideExitAnimation() {
        overridePendingTransition(R.anim.hs_beacon_slide_in_down, R.anim.hs_beacon_slide_out_down)
    }

    /**
     * super is not called, so back does not close the screen directly and goes through dismiss
     * instead.
     */
    override fun onBackPressed() {
        dismiss()
    }

    private fun showFileSelector() {
        openFileSelector()
    }

    private fun observeViewModel() {
        // Both streams are tied to this activity's lifecycle, and null emissions are dropped.
        viewModel.state().observe(this, Observer { it?.let { state -> onStateChanged(state) } })
        viewModel.event().observe(this, Observer { it?.let { event -> onEvent(event) } })
    }

    fun onEvent(event: BeaconEvent) {
        // Event types not matched here are ignored.
        when (event) {
            is AttachmentSelectedEvent -> finishWithResult(event.isSent())
            is ReplyErrorEvent -> showReplyError()
            is AttachmentErrorEvent -> showAttachmentError(event.error())
        }
    }

    private fun showAttachmentError(error: AttachmentError) {
        // An error with a null message shows nothing.
        error.message?.let { attachmentView.snack(it) }
    }

    private fun finishWithResult(sent: Boolean) {
        // true gives RESULT_SENT (100), false gives RESULT_DISCARDED (101); the screen finishes
        // either way.
        if (sent) {
            setResult(RESULT_SENT)
        } else {
            setResult(RESULT_DISCARDED)
        }

        finishActivity()
    }

    fun onStateChanged(state: BeaconErrors) {
        // Any state not matched here leaves the screen unchanged.
        when (state) {
            is ComposeState.ComposeContentState -> renderState(state)
            is ComposeState.ComposeSentState -> closeWithSuccess()
            is ComposeState.ComposeLoadingState -> showLoading()
            is BeaconErrors.NetworkFailureState -> showErrorSnack()
            is BeaconErrors.ErrorState -> showMessageError(state)
        }
    }

    private fun renderState(state: ComposeState.ComposeContentState) {
        // isAttachmentPending is true only when uploadState() equals 3. The bar's send callback is
        // wired to sendReply (SendWithAttachments), not to this activity's dismiss (SendReply).
        composerBottomBar.render(
            allowAttachments = state.settings().allowAttachments,
            isAttachmentPending = state.uploadState() == 3,
            canSendMessage = state.canSend(),
            openFileSelect = { showFileSelector() },
            dismiss = { sendReply(message.text.toString()) }
        )

        renderAttachments(
            state = state,
            openAttachment = { uri -> uri.originalUriAsUri.apply { openAttachmentUri(this) } },
            removeAttachment = {
                viewModel.interpret(AttachmentAction.AttachmentStateChanged(it))
            }
        )

        setMessageText(savedMessage = state.savedMessage(), lastMessage = state.lastMessage())
    }

    private fun setMessageText(savedMessage: String?, lastMessage: String) {
        // A non-empty lastMessage wins; for example, lastMessage "" with savedMessage "hi"
        // restores "hi".
        if (lastMessage.isEmpty()) {
            replaceMessageText(savedMessage)
        } else {
            replaceMessageText(lastMessage)
        }
    }

    private fun replaceMessageText(text: String?) {
        // The field is written only while it is empty, so later content states never overwrite
        // text the user has typed.
        val newMessage = text.toSpannableStringBuilder()

        // The watcher is detached so restoring the text doesn't report a user edit
        if (message.text.isNullOrEmpty() && message.text != newMessage) {
            message.removeTextChangedListener(validationWatcher)
            message.setTextAndSelect(text)
            message.addTextChangedListener(validationWatcher)
        }
    }

    private fun renderAttachments(
        state: ComposeState.ComposeContentState,
        openAttachment: (Attachment) -> Unit,
        removeAttachment: (String) -> Unit
    ) {
        // Relies on map equality, so an identical map emitted again draws nothing. Uploaded and
        // pending entries are rendered through the same call.
        if (attachmentStates != state.attachments()) {
            attachmentStates = state.attachments()

            state.attachments().values.forEach {
                when (it) {
                    is AttachmentState.AttachmentUploaded -> attachmentView.render(
                        it.attachment(),
                        openAttachment,
                        removeAttachment
                    )

                    is AttachmentState.AttachmentPending -> attachmentView.render(
                        it.attachment(),
                        openAttachment,
                        removeAttachment
                    )
                }
            }
        }
    }

    private fun openAttachmentUri(uri: Uri) {
        openFileFromUri(uri)
    }

    private fun showErrorSnack() {
        // Network failures appear as a snackbar anchored to the attachment view, without changing
        // which views are visible.
        attachmentView.snack(stringResolver().networkErrorMessage())
    }

    private fun showReplyError() {
        // The composer views are made visible before the error is set on the message field, so the
        // error shows even after a loading state.
        showComposer()
        message.error = stringResolver().messageError()
    }

    private fun sendReply(text: String) {
        // Attachments are taken from what the attachment view currently holds, not from the state
        // map.
        viewModel.interpret(
            ComposeAction.SendWithAttachments(
                messageId,
                text,
                attachmentView.attachments
            )
        )
    }

    private fun showComposer() {
        composeContainer.show()
        composerBottomBar.show()

        beaconMessage.hide()
        beaconLoading.hide()
    }

    private fun showLoading() {
        // The keyboard is closed because the text field is hidden while loading.
        beaconLoading.show()
        beaconLoading.hideKeyboard()

        beaconMessage.hide()
        composeContainer.hide()
        composerBottomBar.hide()
    }

    private fun showMessageError(error: BeaconErrors.ErrorState) {
        beaconMessage.show()
        // The retry action resends the current text with attachments. The compose container is not
        // hidden here, only the bottom bar and loading view.
        beaconMessage.setError(error) {
            sendReply(message.text.toString())
        }

        beaconLoading.hide()
        beaconLoading.hideKeyboard()

        composerBottomBar.hide()
    }

    private fun closeWithSuccess() {
        // Closing with success returns RESULT_OK, which is a different code from RESULT_SENT used
        // by finishWithResult.
        setResult(Activity.RESULT_OK)
        finishActivity()
    }

    companion object {

        private const val EXTRA_MESSAGE = "com.melvinia.beacon.ui.EXTRA_MESSAGE"

        /**
         * Launches for a result with REQUEST_CODE (99); the caller can then receive RESULT_OK,
         * RESULT_SENT or RESULT_DISCARDED.
         */
        fun start(context: Activity, messageId: String) {
            val intent = Intent(context, BeaconComposeReplyActivity::class.java)
            intent.putExtra(EXTRA_MESSAGE, messageId)
            context.startActivityForResult(intent, REQUEST_CODE)
        }

        /**
         * Each of these getters returns its constant on every access.
         */
        val REQUEST_CODE
            get() = 99

        val RESULT_SENT
            get() = 100

        val RESULT_DISCARDED
            get() = 101
    }
}
