/*
 * Feeds chat events to a RecyclerView through ListAdapter, which diffs each submitted list using
 * ChatEventDiff. View types and holders come from ChatViewHolderFactory, which also receives the
 * four callbacks for failed delivery, opening attachments, failed uploads and image taps. Binding
 * dispatches first on the event's class and then on the holder's class, so the factory must pair
 * each view type with a holder that accepts that kind of event.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatLineItemUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatUnfurledMediaUi

internal class ChatAdapter(
  private val viewHolderFactory: ChatViewHolderFactory = ChatViewHolderFactory(),
  private val messageFailToDeliverCallback: (ChatEventUi) -> Unit,
  private val onOpenAttachment: (ChatMediaUi) -> Unit,
  private val attachmentUploadFailsListener: (ChatMediaUi) -> Unit,
  private val onImageTap: (String, View) -> Unit
) : ListAdapter<ChatEventUi, RecyclerView.ViewHolder>(ChatEventDiff.diffCallback) {

  fun submitEvents(events: List<ChatEventUi>) {
    // toList hands ListAdapter a new list. ListAdapter ignores a resubmitted instance it already
    // holds, so passing the caller's list again after changing it would skip the diff.
    submitList(events.toList())
  }

  override fun getItemViewType(position: Int): Int {
    val currentEvent = currentList[position]
    return viewHolderFactory.getItemViewType(currentEvent)
  }

  override fun onCreateViewHolder(
    parent: ViewGroup,
    viewType: Int
  ): RecyclerView.ViewHolder {
    return viewHolderFactory.createViewHolder(
        parent,
        viewType,
        messageFailToDeliverCallback,
        onOpenAttachment,
        attachmentUploadFailsListener,
        onImageTap
    )
  }

  override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
    super.onViewRecycled(holder)
    // Only avatar rows need cleanup on recycle: their typing-dots animation is stopped.
    when (holder) {
      is AvatarMessageViewHolder -> holder.resetLoadingDots()
    }
  }

  override fun onBindViewHolder(
    holder: RecyclerView.ViewHolder,
    position: Int
  ) {
    // Events of any other class are not bound.
    when (val chatEvent = currentList[position]) {
      is ChatLineItemUi -> bindMessageHolder(holder, chatEvent)
      is ChatMediaUi -> bindAttachmentHolder(holder, chatEvent)
      is ChatUnfurledMediaUi -> bindUnfurledHolder(holder, chatEvent)
    }
  }

  override fun getItemCount(): Int {
    return currentList.size
  }

  private fun bindMessageHolder(
    holder: RecyclerView.ViewHolder,
    event: ChatLineItemUi
  ) {
    // A message holder that is not listed here throws IllegalArgumentException, and so does an
    // unlisted holder in bindAttachmentHolder. bindUnfurledHolder instead ignores holders it does
    // not list.
    when (holder) {
      is AvatarMessageViewHolder -> holder.bind(event)
      is ChatMessageViewHolder -> holder.bind(event)
      is LineItemViewHolder -> holder.bind(event)
      else -> throw IllegalArgumentException("Unsupported View Holder")
    }
  }

  private fun bindAttachmentHolder(
    holder: RecyclerView.ViewHolder,
    attachmentEvent: ChatMediaUi
  ) {
    when (holder) {
      is ImageAttachmentViewHolder -> holder.bind(attachmentEvent)
      is AttachmentViewHolder -> holder.bind(attachmentEvent)
      is ChatAttachmentViewHolder -> holder.bind(attachmentEvent)
      is ChatAttachmentViewHolder2 -> holder.bind(attachmentEvent)
      else -> throw IllegalArgumentException("Unsupported View Holder")
    }
  }

  private fun bindUnfurledHolder(
    holder: RecyclerView.ViewHolder,
    event: ChatUnfurledMediaUi
  ) {
    when (holder) {
      is UnfurledLinkViewHolder -> holder.bind(event)
      is UnfurledViewHolder -> holder.bind(event)
    }
  }
}
