/*
 * Shows a collapsible list of attachment rows, one per attachment id, under a header whose click
 * toggles the list. Callers pass AttachmentState values to render: Add creates or rebinds a row,
 * and Delete removes it. The id map and the root layout's children are kept in step, and the title
 * is recomputed from the map's size. The whole view is shown when the first row arrives and hidden
 * when the last one goes.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.melvinia.beacon.internal.common.BeaconStringResolver
import com.melvinia.beacon.internal.core.di.BeaconKoinComponent
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.AttachmentState
import com.melvinia.beacon.ui.R
import org.koin.core.inject

internal class BeaconAttachmentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(
    context, attrs, defStyleAttr
), BeaconKoinComponent {

    private val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }

    private val root: LinearLayout by lazy {
        findViewById<LinearLayout>(R.id.attachments_root)
    }

    private val expandablePanel: View by lazy {
        findViewById<View>(R.id.attachments_header)
    }

    private val expandableIcon: View by lazy {
        findViewById<View>(R.id.attachments_expand_icon)
    }

    private val attachmentsTitle: TextView by lazy {
        findViewById<TextView>(R.id.attachments_title)
    }

    /**
     * Maps attachment id to its row, and its size drives the title text.
     */
    var attachments: MutableMap<String, BeaconAttachmentsItemView> = HashMap()

    private val stringResolver: BeaconStringResolver by inject()

    private fun renderAttachment(
        attachmentState: AttachmentState,
        itemClick: (Attachment) -> Unit,
        deleteClick: (String) -> Unit
    ) {
        when (attachmentState) {
            is AttachmentState.Delete -> deleteAttachment(attachmentState)
            is AttachmentState.Add -> addAttachment(attachmentState.attachment, deleteClick, itemClick)
        }
    }

    private fun addAttachment(
        attachment: Attachment,
        deleteClick: (String) -> Unit,
        itemClick: (Attachment) -> Unit
    ) {
        // A second Add with an id already in the map only rebinds the existing row, so the same id
        // never produces two rows.
        val view = attachments[attachment.id] ?: run {
            val view =
                inflater.inflate(
                    R.layout.hs_beacon_view_attachment_item, this, false
                ) as BeaconAttachmentsItemView
            attachments[attachment.id] = view
            addAttachmentView(view)
            return@run view
        }
        view.bind(attachment, deleteClick, itemClick)
    }

    private fun deleteAttachment(attachmentDelete: AttachmentState.Delete) {
        val removeId = attachmentDelete.id

        // An unknown id removes nothing but still refreshes the title.
        attachments[removeId]?.let {
            removeAttachmentView(it)
            attachments.remove(removeId)
        }

        updateTitle()
    }

    private fun addAttachmentView(view: View) {
        // This runs after the map insert, so the count already includes the new row; childCount is
        // checked before addView, so the first row is what triggers show().
        updateTitle()

        if (root.childCount == 0) {
            show()
        }

        root.addView(view)
    }

    private fun removeAttachmentView(view: View) {
        root.removeView(view)
        // Here the map entry still exists, so deleteAttachment calls updateTitle again after
        // removing it, and the title ends on the reduced count.
        if (root.childCount == 0) {
            hide()
        } else {
            updateTitle()
        }
    }

    private fun updateTitle() {
        attachmentsTitle.text = stringResolver.title(attachments.size)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The header, icon, title and root views come from this layout, so the lazy lookups above
        // must not run before this call.
        inflate(context, R.layout.hs_beacon_view_beacon_attachments, this)

        // Toggles the attachment list and flips the expand icon
        expandablePanel.setOnClickListener {
            if (root.visibility == View.VISIBLE) {
                root.hide()
            } else {
                root.show()
            }

            // Each click adds another 180 degrees over 200 ms, so the icon alternates between two
            // orientations.
            expandableIcon.animate().rotationBy(180f).apply {
                duration = 200
            }
        }
    }

    fun totalAttachments(): Int {
        return attachments.keys.size
    }

    /**
     * The order follows HashMap iteration, not the order in which attachments were added.
     */
    fun getAttachments(): List<Attachment> =
        attachments.entries.map { it.value.attachment }

    fun render(attachmentState: AttachmentState, itemClick: (Attachment) -> Unit, deleteClick: (String) -> Unit) {
        renderAttachment(attachmentState, itemClick, deleteClick)
    }
}
