package com.melvinia.beacon.internal.presentation.common.widget.attachment

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import e0.gone
import f0.KoinAware
import y0.Attachment

/**
 * Attachment views are tracked by attachment id so callers can look up a row; two attachments
 * sharing an id both get a view, but only the last stays in the map.
 */
internal class AttachmentsContainerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinAware {
    var attachments: MutableMap<String, AttachmentItemView> = HashMap()

    /**
     * Order follows HashMap iteration, not the order the attachments were rendered in.
     */
    val attachmentList: List<Attachment>
        get() = attachments.map { it.value.attachment }

    private fun addAttachmentView(view: View) {
        if (childCount == 0) gone()
        addView(view)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        orientation = VERTICAL
    }

    fun render(
        attachmentsMap: Map<String, Attachment>,
        itemClick: ((Attachment) -> Unit),
        deleteClick: ((String) -> Unit)
    ) {
        // Views and the map are cleared together so every render rebuilds both from scratch.
        removeAllViews()
        attachments.clear()
        attachmentsMap.forEach { (_, attachment) ->
            AttachmentItemView(context).apply {
                // Views are keyed by the attachment's own id, not the map key
                attachments[attachment.id] = this
                addAttachmentView(this)
                bind(attachment, deleteClick, itemClick)
            }
        }
    }
}
