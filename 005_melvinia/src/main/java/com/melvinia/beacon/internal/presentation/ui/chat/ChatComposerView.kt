package com.melvinia.beacon.internal.presentation.ui.chat

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.text.InputType
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.view.OnReceiveContentListener
import androidx.core.view.ViewCompat
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.openFileSelector
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.extensions.views.showOrHide
import com.melvinia.beacon.internal.presentation.extensions.views.typingListener
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_view_chat_composer.view.*
import org.koin.core.inject

/**
 * The chat screen's composer: the message input (or the email input while the chat asks for
 * one) with its attach and send buttons, a loading indicator while an attachment goes up, and a
 * retry button in place of the input while the chat can't be reached.
 */
internal class ChatComposerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinComponentHolder {

    private val stringResolver: BeaconStrings by inject()

    /**
     * Replaced on every show(), so the typing listener, which stays attached to the input, always
     * reports to the latest screen callbacks.
     */
    private var onInputStateChanged: (Boolean) -> Unit = {}
    private var onSendAttachment: (Uri) -> Unit = {}

    /**
     * Null until the first show(), so the first call always applies the input mode.
     */
    private var emailMode: Boolean? = null

    /**
     * Each item with a uri goes out as an attachment, or is dropped while an email is required;
     * anything else (plain text) is handed back to the input to handle as usual.
     */
    private val keyboardContentListener = OnReceiveContentListener { _, payload ->
        val split = payload.partition { item -> item.uri != null }
        split.first?.clip?.takeIf { emailMode != true }?.let { clip ->
            for (index in 0 until clip.itemCount) {
                clip.getItemAt(index).uri?.let { onSendAttachment(it) }
            }
        }
        split.second
    }

    init {
        orientation = VERTICAL
        inflate(context, R.layout.hs_beacon_view_chat_composer, this)

        chatComposerRetry.text = stringResolver.retry()
        // The picked file comes back to the activity's onActivityResult (request 1009).
        chatComposerAttach.setOnClickListener { (context as? Activity)?.openFileSelector() }
        chatComposerInput.typingListener(TYPING_DELAY_MILLIS) { onInputStateChanged(it) }
        // Images the keyboard commits (stickers, GIFs, pasted images) are sent as attachments.
        ViewCompat.setOnReceiveContentListener(
            chatComposerInput,
            KEYBOARD_CONTENT_MIME_TYPES,
            keyboardContentListener
        )
    }

    fun show(
        show: Boolean,
        onRetryClicked: () -> Unit,
        emailRequired: Boolean,
        onInputStateChanged: (Boolean) -> Unit,
        onSendMessageClicked: () -> Unit,
        onSendAttachment: (Uri) -> Unit
    ) {
        this.onInputStateChanged = onInputStateChanged
        this.onSendAttachment = onSendAttachment
        show()
        chatComposerInputRow.showOrHide(show)
        chatComposerRetry.showOrHide(!show)
        chatComposerRetry.setOnClickListener { onRetryClicked() }
        chatComposerSend.setOnClickListener { onSendMessageClicked() }
        applyInputMode(emailRequired)
    }

    fun clearInput() {
        chatComposerInput.text?.clear()
    }

    /**
     * While loading, the send button gives its place to the progress indicator.
     */
    fun showLoading(show: Boolean) {
        if (show) {
            chatComposerSend.hide()
            chatComposerLoading.show()
        } else {
            chatComposerLoading.hide()
            chatComposerSend.show()
        }
    }

    fun getMessageInput(): String = chatComposerInput.text?.toString().orEmpty()

    /**
     * The input type and hint change only when the mode changes, so a render while typing doesn't
     * restart the keyboard. Attachments can't be sent in place of an email.
     */
    private fun applyInputMode(emailRequired: Boolean) {
        if (emailMode == emailRequired) return
        emailMode = emailRequired
        if (emailRequired) {
            chatComposerInput.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            chatComposerInput.hint = stringResolver.getChatEmailHint()
            chatComposerAttach.hide()
        } else {
            chatComposerInput.inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            chatComposerInput.hint = stringResolver.hint()
            chatComposerAttach.show()
        }
    }

    private companion object {
        const val TYPING_DELAY_MILLIS = 5000L
        val KEYBOARD_CONTENT_MIME_TYPES = arrayOf("image/*")
    }
}
