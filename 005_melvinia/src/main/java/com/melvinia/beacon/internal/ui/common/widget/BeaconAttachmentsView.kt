/*
 * Keeps one attachment row per file name in the attachments map and mirrors those rows as children
 * of the root list. render compares the new set of names with the current one: it removes rows
 * whose name is gone, then adds new rows or binds existing ones again. The title shows the map's
 * size, and the whole view is shown when the first row is added and hidden when the last is
 * removed. Clicking the header toggles the list and turns the expand icon.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.agent.Attachment
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.ui.R

import org.koin.core.inject

class BeaconAttachmentsView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) :
  LinearLayout(context, attrs, defStyleAttr), KoinComponentHolder {

  private val inflater by lazy { LayoutInflater.from(context) }
  private val root by lazy { findViewById<LinearLayout>(R.id.attachments_root) }
  private val expandablePanel by lazy { findViewById<View>(R.id.attachments_header) }
  private val expandableIcon by lazy { findViewById<View>(R.id.attachments_expand_icon) }
  private val attachmentsTitle by lazy { findViewById<TextView>(R.id.attachments_title) }

  var attachments: MutableMap<String, BeaconAttachmentsItemView> = HashMap()
  private val stringResolver: BeaconStrings by inject()

  override fun onFinishInflate() {
    super.onFinishInflate()
    // The lazy child lookups below only work once this layout has been inflated here.
    View.inflate(context, R.layout.hs_beacon_view_beacon_attachments, this)

    // Header toggles the attachment list and flips the expand icon
    expandablePanel.setOnClickListener {
      if (root.visibility == View.VISIBLE) {
        root.hide()
      } else {
        root.show()
      }

      // Each click turns the icon by another 180 degrees, so it alternates between two
      // orientations.
      expandableIcon.animate()
        .rotationBy(180f)
        .setDuration(200L)
    }

  }

  fun totalAttachments() = attachments.keys.size

  fun getAttachments(): List<Attachment> = attachments.values.map { it.attachment }

  /**
   * Shows the given attachments, keyed by file name: rows whose file is no longer in the map are
   * removed, the others are added or bound again.
   */
  fun render(
    attachmentsByName: Map<String, Attachment>,
    itemClick: (attachment: Attachment) -> Unit,
    deleteClick: (id: String) -> Unit
  ) {
    (attachments.keys - attachmentsByName.keys).forEach { deleteAttachment(it) }
    // Existing rows are bound again so their callbacks and attachment data follow the latest call.
    attachmentsByName.values.forEach { addAttachment(it, deleteClick, itemClick) }
  }

  private fun addAttachment(
    attachment: Attachment,
    deleteClick: (id: String) -> Unit,
    itemClick: (attachment: Attachment) -> Unit
  ) {
    var view = attachments[attachment.nameWithExtension]
    if (view == null) {
      // attachToRoot is false because the row is added to root, not to this view.
      view = inflater.inflate(R.layout.hs_beacon_view_attachment_item, this, false) as BeaconAttachmentsItemView
      // The row enters the map before addAttachmentView, so the title's count already includes it;
      // with 2 rows, adding one shows 3.
      attachments[attachment.nameWithExtension] = view
      addAttachmentView(view)
    }

    view.bind(attachment, deleteClick, itemClick)
  }

  private fun deleteAttachment(id: String) {
    attachments[id]?.let { view ->
      removeAttachmentView(view)
      // The map entry goes only after removeAttachmentView, so the title set there still counts
      // the removed row.
      attachments.remove(id)
    }
    // Recounts after the removal; with 3 rows, deleting one first shows 3, then 2 here. An unknown
    // id only refreshes the title.
    updateTitle()
  }

  private fun addAttachmentView(view: View) {
    updateTitle()

    // An empty list means the whole view was hidden, so it becomes visible before the first row
    // appears.
    if (root.childCount == 0) {
      show()
    }

    root.addView(view)
  }

  private fun removeAttachmentView(view: View) {
    root.removeView(view)

    if (root.childCount == 0) {
      // Hides the whole view once the last row is gone.
      hide()
    } else {
      updateTitle()
    }
  }

  private fun updateTitle() {
    attachmentsTitle.text = stringResolver.attachmentsTitle(attachments.size)
  }

}
