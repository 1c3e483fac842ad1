/*
 * Binds one attachment chat item to its views. bind is the only entry point: it sets the name and
 * a throttled click that opens the attachment, swaps the icon for a loader while downloading, then
 * styles the bubble and avatar via bindMessage. Because a holder is reused, every bind rewrites
 * all of this state.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment

import android.view.View
import androidx.core.content.ContextCompat
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.presentation.common.Throttler
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatMediaUi
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_chat_item_agent_attachment_generic.*

internal class AttachmentViewHolder(
    override val containerView: View,
    private val onOpenAttachment: (attachment: ChatMediaUi) -> Unit,
    private val throttler: Throttler = Throttler()
) : ChatBaseViewHolder<ChatMediaUi>(containerView), KoinComponentHolder, LayoutContainer {

    override fun bind(event: ChatMediaUi) {
        attachmentName.text = event.name
        // The listener is replaced on each bind, so a reused holder always opens the event it
        // currently shows; taps go through this holder's throttler.
        attachmentName.setOnClickListener {
            throttler.runThrottled {
                onOpenAttachment(event)
            }
        }
        renderAttachmentStatus(event.attachmentStatus)
        bindMessage(event)
    }

    // Only Downloading shows the loader; every other status falls to showAttachment.
    private fun renderAttachmentStatus(status: ChatAttachmentStatus) {
        when (status) {
            ChatAttachmentStatus.Downloading -> showDownloading()
            else -> showAttachment()
        }
    }

    private fun showDownloading() {
        // A disabled view does not deliver clicks, so the attachment cannot be opened while it
        // downloads.
        attachmentName.isEnabled = false
        attachmentIcon.hide()
        downloadingAttachmentLoader.show()
    }

    // Sets all three views back, undoing a previous showDownloading on a reused holder.
    private fun showAttachment() {
        attachmentName.isEnabled = true
        attachmentIcon.show()
        downloadingAttachmentLoader.hide()
    }

    // A new author gets the initial bubble and a visible avatar; a repeat author gets no avatar
    // and a middle or normal bubble.
    private fun bindMessage(event: ChatMediaUi) {
        chatItemRootContainer.setupViewDependingOnPreviousMessage(
            event.isPreviousFromSameAuthor,
            onSameAuthor = {
                setBubbleBackground(event.isNextFromSameAuthor)
            },
            onNewAuthor = {
                chatItemBubble.background = ContextCompat.getDrawable(chatItemRootContainer.context, R.drawable.hs_beacon_agent_chat_initial_bubble_bg)
                chatItemAuthorAvatar.renderAvatarOrInitials(event.author.initials, event.author.photo)
                chatItemAuthorAvatar.show()
            })
    }

    // middle is true when the next message also shares the author; for a run of three, the bubbles
    // are initial, middle, normal.
    private fun setBubbleBackground(middle: Boolean) {
        chatItemAuthorAvatar.hide()
        when (middle) {
            true -> chatItemBubble.background =
                ContextCompat.getDrawable(chatItemRootContainer.context, R.drawable.hs_beacon_agent_chat_middle_bubble_bg)
            else -> chatItemBubble.background =
                ContextCompat.getDrawable(chatItemRootContainer.context, R.drawable.hs_beacon_agent_chat_normal_bubble_bg)
        }
    }
}
