/*
 * Shows a conversation's threads in a RecyclerView. ListAdapter compares each submitted list of
 * BeaconThreadUI through DiffCallback. onCreateViewHolder inflates one item layout per row, and
 * onBindViewHolder passes each thread to ViewHolder.bind along with the adapter's conversationId
 * and attachmentClick. bind fills the author area according to the author kind, then the date, the
 * HTML body and one tappable view per attachment, so each tap reports the attachment together with
 * this adapter's conversation id.
 */
package com.melvinia.beacon.internal.domain.conversation

import android.support.v7.recyclerview.extensions.ListAdapter
import android.support.v7.util.DiffUtil
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.melvinia.beacon.internal.common.widget.BeaconAvatarView
import com.melvinia.beacon.internal.common.widget.GlideImageGetter
import com.melvinia.beacon.internal.core.extensions.relativeTime
import com.melvinia.beacon.internal.core.extensions.fromHtml
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.model.BeaconAttachment
import com.melvinia.beacon.internal.model.BeaconThreadAuthor
import com.melvinia.beacon.internal.model.BeaconThreadUI
import com.melvinia.beacon.ui.R

/**
 * conversationId plays no part in diffing; it is only handed to each attachment's click callback.
 */
internal class ConversationAdapter(
  val conversationId: String,
  val attachmentClick: (BeaconAttachment, String) -> Unit
) :
  ListAdapter<BeaconThreadUI, ConversationAdapter.ViewHolder>(DiffCallback()) {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val view = LayoutInflater
      .from(parent.context)
      .inflate(R.layout.hs_beacon_view_conversation_item, parent, false)
    return ViewHolder(view)
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val thread = getItem(position)
    holder.bind(thread, attachmentClick, conversationId)
  }

  /**
   * Child views are looked up once per holder, and each bind rewrites them because RecyclerView
   * reuses the holder for other threads.
   */
  class ViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
    private val ownerImage: BeaconAvatarView =
        view.findViewById(R.id.conversation_owner_image)
    private val ownerLabel: TextView = view.findViewById(R.id.conversation_owner_label)
    private val messageReceived: TextView = view.findViewById(R.id.conversation_thread_sent)
    private val threadDate: TextView = view.findViewById(R.id.conversation_thread_date)
    private val threadBody: TextView = view.findViewById(R.id.conversation_thread_body)
    private val attachmentsContainer: LinearLayout =
        view.findViewById(R.id.conversation_attachments)

    fun bind(
      thread: BeaconThreadUI,
      attachmentClick: (BeaconAttachment, String) -> Unit,
      conversationId: String
    ) {
      // Self rows hide the avatar and show or hide the received marker from showMsgReceived, while
      // Customer rows show avatar and name and hide the marker.
      thread.author.let { author ->
        when (author) {
          is BeaconThreadAuthor.Self -> bindSelf(thread.showMsgReceived)
          is BeaconThreadAuthor.Customer -> bindAuthor(author)
        }
      }
      bindDate(thread.createdAt)
      bindThreadBody(thread.body)
      bindAttachments(thread.attachments, attachmentClick, conversationId)
    }

    private fun bindAttachments(
      attachments: List<BeaconAttachment>,
      attachmentClick: (BeaconAttachment, String) -> Unit,
      conversationId: String
    ) {
      attachmentsContainer.apply {
        if (attachments.isNotEmpty()) {
          // Clears the views left by the thread this reused holder showed before, so binding 2
          // attachments after 3 leaves exactly 2 children.
          removeAllViews()
          attachments.forEach { attachment ->
            val attachmentView =
              LayoutInflater
                .from(view.context)
                .inflate(
                  R.layout.hs_beacon_view_conversation_attachment, attachmentsContainer,
                  false
                ) as AppCompatTextView

            attachmentView.apply {
              text = attachment.filename
              setOnClickListener {
                attachmentClick(attachment, conversationId)
              }
            }
            addView(attachmentView)
          }
          show()
        } else {
          // With no attachments the container is only hidden, and any earlier children stay in it.
          hide()
        }
      }
    }

    private fun bindThreadBody(body: String) {
      threadBody.apply {
        // fromHtml is given a GlideImageGetter tied to this TextView for images embedded in the
        // body.
        text = body.fromHtml(GlideImageGetter(this))
        // Without LinkMovementMethod, links in the rendered HTML would show but would not respond
        // to taps.
        movementMethod = LinkMovementMethod.getInstance()
      }
    }

    private fun bindDate(createdAt: String) {
      threadDate.apply {
        text = createdAt.relativeTime()
      }
    }

    private fun bindSelf(showMsgReceived: Boolean) {
      ownerImage.hide()
      ownerLabel.apply {
        text = context.getString(R.string.hs_beacon_conversation_you)
      }

      if (showMsgReceived) {
        messageReceived.show()
      } else {
        messageReceived.hide()
      }
    }

    private fun bindAuthor(author: BeaconThreadAuthor.Customer) {
      ownerImage.apply {
        renderOrInitials(author.initials, author.image)
        show()
      }
      ownerLabel.apply {
        text = author.name
        show()
      }
      messageReceived.hide()
    }
  }

  class DiffCallback : DiffUtil.ItemCallback<BeaconThreadUI>() {
    /**
     * An item's identity is the pair of createdAt and body, so a thread whose body differs at the
     * same timestamp counts as a different item rather than a changed one.
     */
    override fun areItemsTheSame(oldItem: BeaconThreadUI?, newItem: BeaconThreadUI?) =
        oldItem?.createdAt == newItem?.createdAt && oldItem?.body == newItem?.body

    /**
     * Falls back on BeaconThreadUI's equals, and a false result for the same item makes the row
     * rebind.
     */
    override fun areContentsTheSame(oldItem: BeaconThreadUI?, newItem: BeaconThreadUI?) =
        oldItem == newItem
  }
}
