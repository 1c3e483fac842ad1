/*
 * Bottom bar of a message composer, holding an attachment button and a send button whose label
 * depends on whether the composer starts a new message or a reply. The constructor reads the
 * compose type from an XML attribute. onFinishInflate then inflates the layout, tints and disables
 * send, and sets its label. Callers drive the bar through render, which updates visibility,
 * enabled state and click handlers each time the form state changes.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.presentation.common.PageState
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.extensions.views.applyBeaconColor
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.ui.R
import org.koin.core.inject

internal class BeaconComposerBottomBar : LinearLayout,
    KoinComponentHolder {

    private val colours: PageState by inject()
    private val stringResolver: BeaconStrings by inject()
    /**
     * Looked up lazily because these children exist only after onFinishInflate inflates the
     * layout; an earlier lookup would find no view.
     */
    private val attachment: ImageView by lazy { this.findViewById<ImageView>(R.id.beacon_message_attachment) }
    private val send: Button by lazy { this.findViewById<Button>(R.id.beacon_message_send) }
    private var composeType: ComposeType = ComposeType.NEW_MESSAGE

    constructor(context: Context) : super(context, null)

    constructor(
        context: Context,
        attrs: AttributeSet
    ) : this(context, attrs, 0)

    @SuppressLint("CustomViewStyleable")
    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val a = context.obtainStyledAttributes(
            attrs,
            R.styleable.hs_beacon_BeaconComposerBottomBar,
            defStyleAttr,
            0
        )

        // The attribute stores the ordinal of the compose type
        val composeTypeOrdinal = a.getInt(
            R.styleable.hs_beacon_BeaconComposerBottomBar_hs_beacon_compose_type,
            ComposeType.NEW_MESSAGE.ordinal
        )
        // Indexes by position, so 0 gives NEW_MESSAGE and 1 gives REPLY; the enum order must match
        // the attribute's values.
        composeType = ComposeType.values()[composeTypeOrdinal]

        a.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        inflate(context, R.layout.hs_beacon_view_composer_bottom_bar, this)

        send.applyBeaconColor(colours)
        // Send stays disabled until a render call reports a valid form.
        send.isEnabled = false

        applyStrings()
    }

    private fun applyStrings() {
        when (composeType) {
            ComposeType.NEW_MESSAGE -> send.text = stringResolver.sendNewMessageText()
            ComposeType.REPLY -> send.text = stringResolver.sendReplyText()
        }
    }

    fun render(
        allowAttachments: Boolean,
        attachmentsReachedMax: Boolean,
        validForm: Boolean,
        attachmentClick: () -> Unit,
        sendClick: () -> Unit
    ) {
        if (allowAttachments) {
            attachment.show()
            setListener(attachmentClick, sendClick)
        } else {
            attachment.hide()
        }

        // Applied whether or not attachments are allowed; at the maximum count the button stays
        // visible but disabled.
        attachment.isEnabled = !attachmentsReachedMax

        // Send gets its handler here on every call, so it is wired even when attachments are
        // disallowed and setListener is skipped.
        send.setOnClickListener { sendClick() }
        send.isEnabled = validForm
    }

    private fun setListener(attachmentClick: () -> Unit, sendClick: () -> Unit) {
        attachment.show()
        attachment.setOnClickListener { attachmentClick() }

        send.setOnClickListener { sendClick() }
    }

    /**
     * The declaration order matters because the XML attribute selects a value by ordinal.
     */
    enum class ComposeType {
        NEW_MESSAGE,
        REPLY
    }
}
