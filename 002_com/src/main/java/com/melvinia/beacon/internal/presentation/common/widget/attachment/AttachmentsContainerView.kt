package com.melvinia.beacon.internal.presentation.common.widget.attachment

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.agent.Attachment
import com.melvinia.beacon.internal.presentation.common.widget.BeaconAttachmentsItemView
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.ui.R

/**
 * Attachment views are tracked by attachment file name so callers can look up a row; two
 * attachments sharing a name both get a view, but only the last stays in the map.
 */
internal class AttachmentsContainerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinComponentHolder {
    var attachments: MutableMap<String, BeaconAttachmentsItemView> = HashMap()

    /**
     * Order follows HashMap iteration, not the order the attachments were rendered in.
     */
    val attachmentList: List<Attachment>
        get() = attachments.map { it.value.attachment }

    private fun addAttachmentView(view: View) {
        if (childCount == 0) show()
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
            (LayoutInflater.from(context).inflate(R.layout.hs_beacon_view_attachment_item, this, false) as BeaconAttachmentsItemView).apply {
                // Views are keyed by the attachment's own file name, not the map key
                attachments[attachment.nameWithExtension] = this
                addAttachmentView(this)
                bind(attachment, deleteClick, itemClick)
            }
        }
    }
}
