/*
 * Binds one customer-sent, non-image attachment row in the chat list, choosing between two states
 * from the event's status. A FAILED event makes the whole row container clickable to report the
 * failed upload, recolors the name, shows the upload error text and uses the failed bubble
 * drawables. Any other status makes only the name clickable to open the attachment through the
 * throttler, in the link color, with the status text hidden. Both paths pick the bubble drawable
 * and top spacing through the base holder's setupViewDependingOnPreviousMessage.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment

import android.view.View
import androidx.core.content.ContextCompat
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.common.Throttler
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.removeClickListener
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatMediaUi
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_chat_item_customer_attachment_generic.*
import org.koin.core.inject

/**
 * Built by ChatViewHolderFactory for the customer generic attachment layout. A tap on the name of
 * a non-failed event calls onOpenAttachment, and a tap on a failed row calls
 * attachmentUploadFailsListener. The default argument gives each holder its own Throttler.
 */
internal class ChatAttachmentViewHolder(
    override val containerView: View,
    private val onOpenAttachment: (event: ChatMediaUi) -> Unit,
    private val attachmentUploadFailsListener: (event: ChatMediaUi) -> Unit,
    private val throttler: Throttler = Throttler()
) : ChatBaseViewHolder<ChatMediaUi>(containerView), KoinComponentHolder, LayoutContainer {

    /**
     * Resolved lazily through Koin on first access, and only showStatusText reads it, so it is
     * resolved only once a failed event has been bound.
     */
    private val strings: BeaconStrings by inject()

    /**
     * Runs on every bind and rebind of a recycled view, so each branch must reset the listeners,
     * text color and status visibility that the other branch may have set.
     */
    override fun bind(event: ChatMediaUi) {
        val titleTextView = attachmentName

        titleTextView.text = event.name

        if (event.status == ChatEventStatus.FAILED) {
            bindFailedAttachment(event)
        } else {
            bindClickableAttachment(event)
        }
    }

    private fun showStatusText() {
        chatItemStatusText.text = strings.chatAttachmentUploadError
        chatItemStatusText.show()
    }

    private fun bindClickableAttachment(event: ChatMediaUi) {
        chatItemStatusText.hide()
        // The root container may still hold the failed-state listener from an earlier bind of this
        // recycled view; without this, tapping a non-failed row would report an upload failure.
        chatItemRootContainer.removeClickListener()
        attachmentName.setOnClickListener(AttachmentClickListener(event))
        attachmentName.setTextColor(
            ContextCompat.getColor(
                chatItemRootContainer.context,
                R.color.hs_beacon_text_link_color
            )
        )

        applyBubbleBackground(event)
    }

    private fun bindFailedAttachment(event: ChatMediaUi) {
        chatItemRootContainer.setOnClickListener {
            attachmentUploadFailsListener(event)
        }
        // Undoes the open-attachment listener a previous non-failed bind may have left, so a
        // failed row cannot open its attachment.
        attachmentName.removeClickListener()
        attachmentName.setTextColor(
            ContextCompat.getColor(
                chatItemRootContainer.context,
                R.color.hs_beacon_chat_end_text_header_color
            )
        )

        showStatusText()

        applyFailedBubbleBackground(event)
    }

    private fun applyBubbleBackground(event: ChatMediaUi) {
        chatItemRootContainer.setupViewDependingOnPreviousMessage(
            event.isPreviousFromSameAuthor,
            onSameAuthor = {
                chatItemBubble.background = ContextCompat.getDrawable(
                    chatItemRootContainer.context,
                    R.drawable.hs_beacon_customer_chat_normal_bubble_bg
                )
            },
            onNewAuthor = {
                chatItemBubble.background = ContextCompat.getDrawable(
                    chatItemRootContainer.context,
                    R.drawable.hs_beacon_customer_chat_initial_bubble_bg
                )
            }
        )
    }

    private fun applyFailedBubbleBackground(event: ChatMediaUi) {
        chatItemRootContainer.setupViewDependingOnPreviousMessage(
            event.isPreviousFromSameAuthor,
            onSameAuthor = {
                chatItemBubble.background = ContextCompat.getDrawable(
                    chatItemRootContainer.context,
                    R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg
                )
            },
            onNewAuthor = {
                chatItemBubble.background = ContextCompat.getDrawable(
                    chatItemRootContainer.context,
                    R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg
                )
            }
        )
    }

    /**
     * A new listener is made per bind and captures that bind's event, so a rebound view opens the
     * current attachment. The throttler is shared by every bind of this holder.
     */
    private inner class AttachmentClickListener(
        private val event: ChatMediaUi
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            throttler.runThrottled {
                onOpenAttachment(event)
            }
        }
    }
}
