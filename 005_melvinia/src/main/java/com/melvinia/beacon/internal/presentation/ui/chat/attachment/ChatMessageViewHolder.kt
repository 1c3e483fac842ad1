/*
 * Binds a customer's text message into a chat row: the body is linkified and given a movement
 * method so its links respond to taps, and then status and bubble are styled.
 * `setupViewDependingOnPreviousMessage` runs on every bind with only the same-author flag, before
 * the status branch. FAILED installs a throttled tap that calls `failsListener`, shows the failure
 * text and uses a failed background. Any other status clears the tap, hides the text and uses a
 * normal background. Both branches choose the normal or the initial bubble from
 * `isPreviousFromSameAuthor`.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment

import android.text.method.LinkMovementMethod
import android.view.View
import androidx.core.content.ContextCompat
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.common.Throttler
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.removeClickListener
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.extensions.linkifyWithoutFromHtml
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatLineItemUi
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_chat_item_customer_message.*
import org.koin.core.inject

internal class ChatMessageViewHolder(
    override val containerView: View,
    private val failsListener: ((ChatLineItemUi) -> Unit)
) : ChatBaseViewHolder<ChatLineItemUi>(containerView),
    KoinComponentHolder,
    LayoutContainer {

    private val stringResolver: BeaconStrings by inject()

    /**
     * It is created once per holder, so the same throttle gates taps across rebinds of a reused
     * holder.
     */
    private val clickThrottle = Throttler(1000)

    override fun bind(event: ChatLineItemUi) {
        chatItemMessage.text = event.body.linkifyWithoutFromHtml()
        // Without `LinkMovementMethod`, the link spans would render but would not react to taps.
        chatItemMessage.movementMethod = LinkMovementMethod.getInstance()
        bindStatusAndBubble(event)
    }

    private fun bindStatusAndBubble(event: ChatLineItemUi) {
        chatItemRootContainer.setupViewDependingOnPreviousMessage(event.isPreviousFromSameAuthor)

        when (event.status) {
            ChatEventStatus.FAILED -> {
                bindFailedState(event)
            }
            else -> {
                bindBubbleState(event.isPreviousFromSameAuthor)
            }
        }
    }

    private fun bindFailedState(event: ChatLineItemUi) {
        chatItemRootContainer.setOnClickListener {
            // Taps go through `clickThrottle` rather than calling `failsListener` directly, so
            // rapid repeats are gated by the shared `Throttler`.
            clickThrottle.runThrottled {
                failsListener(event)
            }
        }
        // The status text shown here is hidden again in `bindBubbleState` when the holder is
        // rebound to a non-failed message.
        chatItemStatusText.show()
        chatItemStatusText.text = stringResolver.chatMessageFailedText
        chatItemBubble.background = if (event.isPreviousFromSameAuthor) {
            ContextCompat.getDrawable(
                chatItemRootContainer.context,
                R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg
            )
        } else {
            ContextCompat.getDrawable(
                chatItemRootContainer.context,
                R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg
            )
        }
    }

    private fun bindBubbleState(fromSameAuthor: Boolean) {
        // Removing the listener stops a reused holder from retrying a message that no longer
        // failed.
        chatItemRootContainer.removeClickListener()
        chatItemStatusText.hide()
        // A follow-up from the same author gets the normal bubble, and a new author's first
        // message gets the initial bubble.
        chatItemBubble.background = if (fromSameAuthor) {
            ContextCompat.getDrawable(
                chatItemRootContainer.context,
                R.drawable.hs_beacon_customer_chat_normal_bubble_bg
            )
        } else {
            ContextCompat.getDrawable(
                chatItemRootContainer.context,
                R.drawable.hs_beacon_customer_chat_initial_bubble_bg
            )
        }
    }

    companion object
}
