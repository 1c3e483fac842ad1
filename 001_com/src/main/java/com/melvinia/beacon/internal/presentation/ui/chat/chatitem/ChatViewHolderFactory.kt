/*
 * Maps each chat event to a layout resource id and maps each such id to a view holder built on
 * that inflated layout. The two functions must stay in sync: any id that getLayoutForEvent can
 * return needs a branch in createViewHolder, or creation throws IllegalArgumentException. Each
 * holder receives only the callbacks it uses.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.chatitem

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEventUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatAgent
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventUi
import com.melvinia.beacon.ui.R

internal class ChatViewHolderFactory {

    /**
     * Passing the parent supplies layout params, while false leaves attaching the view to the
     * RecyclerView.
     */
    private fun inflateView(@LayoutRes layout: Int, group: ViewGroup): View {
        return LayoutInflater.from(group.context).inflate(layout, group, false)
    }

    /**
     * Picks one of four layouts from author and image flag. For example, a customer image goes to
     * the customer image layout and then to CustomerImageAttachmentViewHolder.
     */
    private fun layoutForAttachment(attachment: AttachmentEventUi): Int {
        val isCustomer = attachment.author.isCustomer
        return if (isCustomer) {
            if (attachment.isImage) {
                R.layout.hs_beacon_chat_item_customer_attachment_image
            } else {
                R.layout.hs_beacon_chat_item_customer_attachment_generic
            }
        } else {
            if (attachment.isImage) {
                R.layout.hs_beacon_chat_item_agent_attachment_image
            } else {
                R.layout.hs_beacon_chat_item_agent_attachment_generic
            }
        }
    }

    /**
     * Media previews have only two layouts, chosen by whether the author is the customer.
     */
    private fun layoutForUnfurledMedia(author: ChatAgent): Int {
        return if (author.isCustomer) {
            R.layout.hs_beacon_chat_item_customer_unfurled_media
        } else {
            R.layout.hs_beacon_chat_item_agent_unfurled_media
        }
    }

    fun createViewHolder(
        parent: ViewGroup,
        @LayoutRes viewType: Int,
        messageFailToDeliverCallback: (ChatEventUi) -> Unit,
        onOpenAttachment: (AttachmentEventUi) -> Unit,
        attachmentUploadFailsListener: (AttachmentEventUi) -> Unit,
        onTap: (String, View?) -> Unit
    ): RecyclerView.ViewHolder {
        // The viewType compared here is the layout id returned by getLayoutForEvent, not an
        // ordinal.
        return when (viewType) {
            // The agent message holder is built without any callback.
            R.layout.hs_beacon_chat_item_agent_message -> ChatMessageViewHolder(
                inflateView(
                    viewType,
                    parent
                )
            )
            // Only customer messages receive the delivery-failure callback.
            R.layout.hs_beacon_chat_item_customer_message -> CustomerMessageViewHolder(
                inflateView(
                    viewType,
                    parent
                ),
                messageFailToDeliverCallback
            )
            R.layout.hs_beacon_chat_item_line -> LineViewHolder(inflateView(viewType, parent))
            // The agent image holder receives the tap callback, while the agent generic holder
            // below receives the open callback.
            R.layout.hs_beacon_chat_item_agent_attachment_image -> ChatAttachmentViewHolder2(
                inflateView(
                    viewType,
                    parent
                ),
                onTap
            )
            R.layout.hs_beacon_chat_item_agent_attachment_generic -> ChatAttachmentViewHolder(
                inflateView(
                    viewType,
                    parent
                ),
                onOpenAttachment
            )
            R.layout.hs_beacon_chat_item_agent_unfurled_media -> AgentUnfurledMediaViewHolder(
                inflateView(
                    viewType,
                    parent
                )
            )
            // Customer image attachments get both the upload-failure listener and the tap
            // callback.
            R.layout.hs_beacon_chat_item_customer_attachment_image -> CustomerImageAttachmentViewHolder(
                inflateView(
                    viewType,
                    parent
                ),
                attachmentUploadFailsListener,
                onTap
            )
            // Customer generic attachments get the open callback and the upload-failure listener.
            R.layout.hs_beacon_chat_item_customer_attachment_generic -> CustomerAttachmentViewHolder(
                inflateView(
                    viewType,
                    parent
                ),
                onOpenAttachment,
                attachmentUploadFailsListener
            )
            // Neither unfurled-media holder receives a callback.
            R.layout.hs_beacon_chat_item_customer_unfurled_media -> CustomerUnfurledMediaViewHolder(
                inflateView(
                    viewType,
                    parent
                )
            )
            else -> throw IllegalArgumentException("Unsupported View type")
        }
    }

    @LayoutRes
    fun getLayoutForEvent(event: ChatEventUi): Int {
        val eventType = event.type
        return when (eventType) {
            // For MESSAGE, the author decides the layout. AGENT_MESSAGE below always maps to the
            // agent layout, so both types share ChatMessageViewHolder.
            ChatEventType.MESSAGE -> if (event.author.isCustomer) {
                R.layout.hs_beacon_chat_item_customer_message
            } else {
                R.layout.hs_beacon_chat_item_agent_message
            }
            ChatEventType.LINE -> R.layout.hs_beacon_chat_item_line
            ChatEventType.AGENT_MESSAGE -> R.layout.hs_beacon_chat_item_agent_message
            // The cast assumes every ATTACHMENT event is an AttachmentEventUi; an event of any
            // other class throws ClassCastException here.
            ChatEventType.ATTACHMENT -> layoutForAttachment(event as AttachmentEventUi)
            // Any type not listed throws, and getItemViewType passes that exception on to the
            // RecyclerView.
            ChatEventType.MEDIA_UNFURLING -> layoutForUnfurledMedia(event.author)
            else -> throw IllegalArgumentException("Cannot find a view type of this event: ${event.type}")
        }
    }
}
