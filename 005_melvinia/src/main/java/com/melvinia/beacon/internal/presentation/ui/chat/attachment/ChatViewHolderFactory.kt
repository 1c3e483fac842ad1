/*
 * Maps chat events to RecyclerView view types, and view types to view holders, using layout
 * resource ids as the view type values. getItemViewType picks a layout from the event type, the
 * author and, for attachments, whether the event is an image. createViewHolder then inflates that
 * same layout and builds the matching holder, passing only the callbacks that holder takes. The
 * two methods must stay in step: any layout getItemViewType can return needs a branch in
 * createViewHolder, or that method throws IllegalArgumentException.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.presentation.ui.chat.model.AuthorUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatMediaUi
import com.melvinia.beacon.ui.R

internal class ChatViewHolderFactory {

    /**
     * Inflates with attachToRoot false because RecyclerView attaches item views itself; the parent
     * still supplies the layout params.
     */
    private fun inflateView(@LayoutRes viewType: Int, parent: ViewGroup): View {
        return LayoutInflater.from(parent.context).inflate(viewType, parent, false)
    }

    /**
     * A customer image gets the customer image layout, and a customer non-image gets the customer
     * generic layout; agents get the same split. Any author not marked as customer is treated as
     * an agent.
     */
    @LayoutRes
    private fun getAttachmentLayoutRes(event: ChatMediaUi): Int {
        return when {
            event.author.isCustomer -> {
                if (event.isImage) R.layout.hs_beacon_chat_item_customer_attachment_image
                else R.layout.hs_beacon_chat_item_customer_attachment_generic
            }
            else -> {
                if (event.isImage) R.layout.hs_beacon_chat_item_agent_attachment_image
                else R.layout.hs_beacon_chat_item_agent_attachment_generic
            }
        }
    }

    private fun getUnfurledMediaLayoutRes(author: AuthorUi) = when {
        author.isCustomer -> R.layout.hs_beacon_chat_item_customer_unfurled_media
        else -> R.layout.hs_beacon_chat_item_agent_unfurled_media
    }

    /**
     * Example: a customer non-image ChatMediaUi gets the customer generic layout from
     * getItemViewType and becomes a ChatAttachmentViewHolder here with both onOpenAttachment and
     * attachmentUploadFailsListener. The agent generic layout gets only onOpenAttachment.
     */
    fun createViewHolder(
        parent: ViewGroup,
        viewType: Int,
        messageFailToDeliverCallback: (event: ChatEventUi) -> Unit,
        onOpenAttachment: (event: ChatMediaUi) -> Unit,
        attachmentUploadFailsListener: (event: ChatMediaUi) -> Unit,
        onTap: (String, View) -> Unit
    ): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.hs_beacon_chat_item_agent_message -> {
                AvatarMessageViewHolder(inflateView(viewType, parent))
            }
            R.layout.hs_beacon_chat_item_customer_message -> {
                ChatMessageViewHolder(
                    inflateView(viewType, parent),
                    messageFailToDeliverCallback
                )
            }
            R.layout.hs_beacon_chat_item_line -> {
                LineItemViewHolder(inflateView(viewType, parent))
            }
            R.layout.hs_beacon_chat_item_agent_attachment_image -> {
                ImageAttachmentViewHolder(inflateView(viewType, parent), onTap)
            }
            R.layout.hs_beacon_chat_item_agent_attachment_generic -> {
                AttachmentViewHolder(inflateView(viewType, parent), onOpenAttachment)
            }
            R.layout.hs_beacon_chat_item_agent_unfurled_media -> {
                UnfurledLinkViewHolder(inflateView(viewType, parent))
            }
            R.layout.hs_beacon_chat_item_customer_attachment_image -> {
                ChatAttachmentViewHolder2(
                    inflateView(viewType, parent),
                    attachmentUploadFailsListener,
                    onTap
                )
            }
            R.layout.hs_beacon_chat_item_customer_attachment_generic -> {
                ChatAttachmentViewHolder(
                    inflateView(viewType, parent),
                onOpenAttachment, attachmentUploadFailsListener)
            }
            R.layout.hs_beacon_chat_item_customer_unfurled_media -> {
                UnfurledViewHolder(inflateView(viewType, parent))
            }
            else -> {
                // Reached for any view type that getItemViewType does not produce.
                throw java.lang.IllegalArgumentException("Unsupported View type")
            }
        }
    }

    @LayoutRes
    fun getItemViewType(event: ChatEventUi): Int {
        return when (event.type) {
            ChatEventType.message -> {
                // A message whose author is not the customer is drawn with the agent
                // message layout.
                return when {
                    event.author.isCustomer -> R.layout.hs_beacon_chat_item_customer_message
                    else -> R.layout.hs_beacon_chat_item_agent_message
                }
            }
            // Typing indicators reuse the agent message layout, so createViewHolder builds them as
            // AvatarMessageViewHolder.
            ChatEventType.isTypingMessage -> R.layout.hs_beacon_chat_item_agent_message
            ChatEventType.lineItem -> R.layout.hs_beacon_chat_item_line
            // An attachment event must be a ChatMediaUi. Any other subtype fails this cast with a
            // ClassCastException.
            ChatEventType.attachment -> getAttachmentLayoutRes(event as ChatMediaUi)
            ChatEventType.unfurledMedia -> getUnfurledMediaLayoutRes(event.author)
            else -> {
                // Reached for any event type without a branch above, so a new ChatEventType needs
                // a case here before it can be shown.
                throw IllegalArgumentException("Cannot find a view type of this event: ${event.type}")
            }
        }
    }
}
