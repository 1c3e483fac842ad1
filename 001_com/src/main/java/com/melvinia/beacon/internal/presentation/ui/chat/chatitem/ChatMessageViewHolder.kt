/*
 * Each bind runs the same three steps in order: message or typing content, then author, then
 * bubble layout. The layout step treats the first message specially: it shows the avatar and
 * zeroes the top margin. Other messages pass isGrouped to setupView with a middle style and an
 * initial style, and hasFollowingMessage picks each style's background. Views are set explicitly
 * in both branches of each choice, so a rebind for another event overwrites everything the
 * previous one set.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.chatitem

import android.text.method.LinkMovementMethod
import android.view.View
import androidx.core.content.ContextCompat
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.presentation.extensions.view.*
import com.melvinia.beacon.internal.presentation.extensions.linkifyWithoutFromHtml
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatAgent
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventItem
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_item_chat_message.*

/**
 * Shows an agent's chat message, or the typing indicator while the agent is typing.
 */
internal class ChatMessageViewHolder(
    override val containerView: View
) : BaseChatViewHolder<ChatEventItem>(containerView), LayoutContainer {

    override fun bind(event: ChatEventItem) {
        // Only the typing event type shows the dots; every other type, text included, goes to
        // showMessage.
        if (event.type == ChatEventType.isTypingMessage) {
            showTypingIndicator()
        } else {
            showMessage(event.body)
        }

        bindAuthor(event.author)
        bindMessageLayout(event)
    }

    private fun showTypingIndicator() {
        chatItemMessage.hide()
        chatItemLoadingDots.show()
        chatItemLoadingDots.setImageResourceAndStart(R.drawable.hs_beacon_loading_dots, true)
    }

    // The dots animation is stopped before the text is shown, so a row that last showed the typing
    // indicator does not keep animating behind the message.
    private fun showMessage(message: String) = with(chatItemLoadingDots) {
        this.stopAnimation(true)

        chatItemMessage.show()
        chatItemMessage.text = message.linkifyWithoutFromHtml()
        // Without LinkMovementMethod the link spans from linkifyWithoutFromHtml would show but not
        // respond to taps.
        chatItemMessage.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun bindAuthor(author: ChatAgent) {
        // With useInitials the name label is bound and only initials are drawn; otherwise the name
        // is hidden and the avatar uses photoUrl or falls back to initials.
        if (author.useInitials)
            bindAuthorName(author)
        else {
            chatItemAuthorName.hide()
            chatItemAuthorAvatar
                .renderAvatarOrInitials(
                    author.initials,
                    author.photoUrl
                )
        }
    }

    private fun bindAuthorName(author: ChatAgent) {
        // A null or empty name hides the label instead of leaving an empty gap.
        if (author.name.isNullOrEmpty()) {
            chatItemAuthorName.hide()
        } else {
            chatItemAuthorName.show()
            chatItemAuthorName.text = author.name
        }

        chatItemAuthorAvatar.renderInitials(initials = author.initials)
    }

    private fun bindMessageLayout(event: ChatEventItem) {
        // isFirstMessage wins over isGrouped, so a first message always gets a visible avatar
        // whatever its grouping.
        if (event.isFirstMessage) {
            chatItemAuthorAvatar.show()
            chatItemRootContainer.setMargins(top = 0)
        } else {
            with(chatItemRootContainer) {
                setupView(
                    event.isGrouped,
                    { styleMiddleBubble(event.hasFollowingMessage) },
                    { styleInitialBubble(event.hasFollowingMessage) }
                )
            }
        }
    }

    private fun styleMiddleBubble(middleOfAGroup: Boolean) {
        chatItemAuthorName.hide()
        // invisible rather than hidden keeps the avatar's width, so grouped bubbles stay aligned
        // with the first one.
        chatItemAuthorAvatar.invisible()

        // For example, true gives the middle bubble background and false the normal one that ends
        // the group.
        if (middleOfAGroup) {
            chatItemBubble.background =
                ContextCompat.getDrawable(
                    chatItemRootContainer.context,
                    R.drawable.hs_beacon_agent_chat_middle_bubble_bg
                )
        } else {
            chatItemBubble.background =
                ContextCompat.getDrawable(
                    chatItemRootContainer.context,
                    R.drawable.hs_beacon_agent_chat_normal_bubble_bg
                )
        }
    }

    private fun styleInitialBubble(isMiddleMessageOfATimestamp: Boolean) {
        // Despite its name this receives hasFollowingMessage: true gives the initial bubble
        // background that opens a group, false the normal standalone one.
        if (isMiddleMessageOfATimestamp) {
            chatItemBubble.background =
                ContextCompat.getDrawable(
                    chatItemRootContainer.context,
                    R.drawable.hs_beacon_agent_chat_initial_bubble_bg
                )
        } else {
            chatItemBubble.background =
                ContextCompat.getDrawable(
                    chatItemRootContainer.context,
                    R.drawable.hs_beacon_agent_chat_normal_bubble_bg
                )
        }

        chatItemAuthorAvatar.show()
    }

    fun startLoadingDots() {
        chatItemLoadingDots.stopAnimation(true)
    }
}
