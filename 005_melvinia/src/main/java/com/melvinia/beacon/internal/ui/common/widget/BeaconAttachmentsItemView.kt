/*
 * Shows one attachment as a row: bind stores the attachment and fills in its file name, a
 * formatted byte size and a media-type icon. It then wires the delete button to report the file
 * name and the row itself to report the attachment. The child views are looked up lazily by id, so
 * they must already be inflated inside this layout before bind is first called. The same row can
 * be bound again with another attachment, so every bind resets the text, the click listeners, the
 * icon and its tint.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.melvinia.beacon.format.FileSizeFormatter
import com.melvinia.beacon.agent.Attachment
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.ui.R

class BeaconAttachmentsItemView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

  /**
   * Each lookup runs on first access and is cached, so the children must exist by then.
   */
  private val fileName by lazy { findViewById<TextView>(R.id.compose_attachments_file_name) }
  private val fileSize by lazy { findViewById<TextView>(R.id.compose_attachments_file_size) }
  private val mediaType by lazy { findViewById<ImageView>(R.id.compose_attachments_media_type_icon) }
  private val delete by lazy { findViewById<ImageView>(R.id.compose_attachments_delete) }

  /**
   * Set by bind; reading it on a row that was never bound throws.
   */
  lateinit var attachment: Attachment

  private fun setupMediaTypeIcon(attachment: Attachment) {
    // The checks run in order and the first match wins, so an attachment that passes several
    // checks gets the earliest icon, and one that passes none gets the generic attachment icon.
    when {
      attachment.isPdf() -> {
        mediaType.setImageResource(R.drawable.hs_beacon_ic_media_type_pdf)
        mediaType.setColorFilter(ContextCompat.getColor(context, R.color.hs_beacon_pdf_attachment))
      }

      attachment.isImage() -> {
        // Images show a thumbnail of the file itself instead of a tinted icon
        Glide.with(context).load(attachment.uri).centerCrop().into(mediaType)
        // A transparent filter replaces any tint left from an earlier bind of this reused row, so
        // the thumbnail keeps its own colours.
        mediaType.setColorFilter(
          ContextCompat.getColor(
            context,
            R.color.hs_beacon_transparent
          )
        )
      }

      attachment.isExcel() -> {
        mediaType.setImageResource(R.drawable.hs_beacon_ic_media_type_excel)
        mediaType.setColorFilter(
          ContextCompat.getColor(
            context,
            R.color.hs_beacon_excel_attachment
          )
        )
      }

      attachment.isVideo() -> {
        mediaType.setImageResource(R.drawable.hs_beacon_ic_media_type_video)
        mediaType.setColorFilter(
          ContextCompat.getColor(
            context,
            R.color.hs_beacon_attachment_icon
          )
        )
      }

      attachment.isAudio() -> {
        mediaType.setImageResource(R.drawable.hs_beacon_ic_media_type_audio)
        mediaType.setColorFilter(
          ContextCompat.getColor(
            context,
            R.color.hs_beacon_attachment_icon
          )
        )
      }

      attachment.isPowerPoint() -> {
        mediaType.setImageResource(R.drawable.hs_beacon_ic_media_type_ppt)
        mediaType.setColorFilter(
          ContextCompat.getColor(
            context,
            R.color.hs_beacon_ppt_attachment
          )
        )
      }

      attachment.isCode() -> {
        mediaType.setImageResource(R.drawable.hs_beacon_ic_media_type_code)
        mediaType.setColorFilter(
          ContextCompat.getColor(
            context,
            R.color.hs_beacon_attachment_icon
          )
        )
      }

      attachment.isWord() -> {
        mediaType.setImageResource(R.drawable.hs_beacon_ic_media_type_word)
        mediaType.setColorFilter(
          ContextCompat.getColor(
            context,
            R.color.hs_beacon_word_attachment
          )
        )
      }

      attachment.isZip() -> {
        mediaType.setImageResource(R.drawable.hs_beacon_ic_media_type_zip)
        mediaType.setColorFilter(
          ContextCompat.getColor(
            context,
            R.color.hs_beacon_attachment_icon
          )
        )
      }

      attachment.isText() -> {
        mediaType.setImageResource(R.drawable.hs_beacon_ic_media_type_text)
        mediaType.setColorFilter(
          ContextCompat.getColor(
            context,
            R.color.hs_beacon_attachment_icon
          )
        )
      }

      else -> {
        // Generic fallback icon with the neutral attachment tint.
        mediaType.setImageResource(R.drawable.hs_beacon_ic_media_type_attachment)
        mediaType.setColorFilter(
          ContextCompat.getColor(
            context,
            R.color.hs_beacon_attachment_icon
          )
        )
      }
    }
  }

  fun bind(attachment: Attachment, deleteClick: (String) -> Unit, itemClick: (Attachment) -> Unit) {
    this.attachment = attachment
    fileName.text = attachment.nameWithExtension
    // The size comes from the attachment's document file and is shown as formatted text, not as
    // raw bytes.
    fileSize.text = FileSizeFormatter.INSTANCE.formatBytes(attachment.documentFileCompat.size)
    delete.show()
    // Reports the name with extension, the same string the container uses as this row's map key.
    delete.setOnClickListener { deleteClick(attachment.nameWithExtension) }
    setOnClickListener { itemClick(attachment) }
    // The icon is set on every bind, so a rebound row never keeps the previous attachment's icon.
    setupMediaTypeIcon(attachment)
  }
}
