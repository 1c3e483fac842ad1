/*
 * Binds an agent's link-preview chat item. It sets the title and description text, then chooses
 * the bubble background from whether the neighbouring items share its author. The top margin and
 * the same-author or different-author branch come from
 * BaseChatViewHolder.setupViewDependingOnPreviousMessage, which runs one of the two callbacks
 * passed here.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.chatitem

import android.view.View
import androidx.core.content.ContextCompat
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatLinkItem
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_chat_item_agent_unfurled_media.*

internal class AgentUnfurledMediaViewHolder(
    override val containerView: View
) : BaseChatViewHolder<ChatLinkItem>(containerView), LayoutContainer {

    override fun bind(event: ChatLinkItem) {
        chatItemUnfurledTitle.text = event.title
        chatItemUnfurledDescription.text = event.description

        // The next-same-author flag is passed on as isMiddleBubble. A bubble whose author matches
        // both the previous and the next item therefore gets the middle background.
        applyBubbleStyle(
            event.isPreviousSameAuthor,
            event.isNextSameAuthor
        )
    }

    private fun applyBubbleStyle(
        isPreviousSameAuthor: Boolean,
        isMiddleBubble: Boolean
    ) {
        // A different previous author always gets the initial background, whatever the next item
        // is.
        setupViewDependingOnPreviousMessage(
            chatItemRootContainer,
            isPreviousSameAuthor,
            onSameAuthor = { updateBubbleFor(isMiddleBubble) },
            onDifferentAuthor = {
                chatItemBubble.background = ContextCompat.getDrawable(
                    chatItemRootContainer.context,
                    R.drawable.hs_beacon_agent_chat_initial_bubble_bg
                )
            }
        )
    }

    private fun updateBubbleFor(isMiddleBubble: Boolean) {
        // Reached only when the previous author matches. If the next author matches too, the
        // bubble is in the middle of a run; otherwise it closes the run and gets the normal
        // background.
        if (isMiddleBubble) {
            chatItemBubble.background = ContextCompat.getDrawable(
                chatItemRootContainer.context,
                R.drawable.hs_beacon_agent_chat_middle_bubble_bg
            )
        } else {
            chatItemBubble.background = ContextCompat.getDrawable(
                chatItemRootContainer.context,
                R.drawable.hs_beacon_agent_chat_normal_bubble_bg
            )
        }
    }
}
