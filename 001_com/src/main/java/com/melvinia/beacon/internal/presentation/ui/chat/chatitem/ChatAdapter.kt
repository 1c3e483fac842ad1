/*
 * Shows chat events in a RecyclerView through ListAdapter, which diffs lists with
 * ChatEventDiffCallbacks. The view type is the layout resource id from
 * ChatViewHolderFactory.getLayoutForEvent. The same id is handed back to the factory's
 * createViewHolder, along with the click and failure callbacks. Binding dispatches first on the
 * event class and then on the holder class.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.chatitem

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEventUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventItem
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatLinkItem

internal class ChatAdapter(
  private val viewHolderFactory: ChatViewHolderFactory = ChatViewHolderFactory(),
  private val messageFailToDeliverCallback: (ChatEventUi) -> Unit,
  private val onOpenAttachment: (AttachmentEventUi) -> Unit,
  private val attachmentUploadFailsListener: (AttachmentEventUi) -> Unit,
  private val onImageTap: (String, View?) -> Unit
) : ListAdapter<ChatEventUi, RecyclerView.ViewHolder>(ChatEventDiffCallbacks.diffCallback) {

  fun submitEvents(events: List<ChatEventUi>) {
    // The copy gives ListAdapter a new list instance, because it skips diffing when it is handed
    // the same list object it already holds.
    submitList(events.toList())
  }

  /**
   * Returning the layout id keeps view types and layouts one-to-one, so createViewHolder can
   * switch directly on it.
   */
  override fun getItemViewType(position: Int): Int {
    val event = currentList[position]
    return viewHolderFactory.getLayoutForEvent(event)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return viewHolderFactory.createViewHolder(
      parent,
      viewType,
      messageFailToDeliverCallback,
      onOpenAttachment,
      attachmentUploadFailsListener,
      onImageTap
    )
  }

  /**
   * A recycled ChatMessageViewHolder has startLoadingDots called on it before it can be reused for
   * another position.
   */
  override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
    super.onViewRecycled(holder)
    if (holder is ChatMessageViewHolder) {
      holder.startLoadingDots()
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // This when has no else, so an event of any other class is left unbound.
    when (val event = currentList[position]) {
      is ChatEventItem -> bindMessage(holder, event)
      is AttachmentEventUi -> bindAttachment(holder, event)
      is ChatLinkItem -> bindUnfurledMedia(holder, event)
    }
  }

  override fun getItemCount(): Int = currentList.size

  private fun bindMessage(holder: RecyclerView.ViewHolder, event: ChatEventItem) {
    // A holder that does not match the event's class throws. That happens if the factory maps the
    // event to a layout whose holder is not listed here.
    when (holder) {
      is ChatMessageViewHolder -> holder.bind(event)
      is CustomerMessageViewHolder -> holder.bind(event)
      is LineViewHolder -> holder.bind(event)
      else -> throw IllegalArgumentException("Unsupported View Holder")
    }
  }

  private fun bindAttachment(holder: RecyclerView.ViewHolder, event: AttachmentEventUi) {
    when (holder) {
      is ChatAttachmentViewHolder2 -> holder.bind(event)
      is ChatAttachmentViewHolder -> holder.bind(event)
      is CustomerAttachmentViewHolder -> holder.bind(event)
      is CustomerImageAttachmentViewHolder -> holder.bind(event)
      else -> throw IllegalArgumentException("Unsupported View Holder")
    }
  }

  private fun bindUnfurledMedia(holder: RecyclerView.ViewHolder, event: ChatLinkItem) {
    // Unlike the other bind helpers, an unmatched holder here is silently left unbound rather than
    // throwing.
    when (holder) {
      is AgentUnfurledMediaViewHolder -> holder.bind(event)
      is CustomerUnfurledMediaViewHolder -> holder.bind(event)
    }
  }
}
