/*
 * Binds one agent attachment message in the chat list. bind sets the file name, wires a throttled
 * tap that passes the event to onOpenAttachment, and switches between a downloading and a
 * downloaded look based on the status. It then calls bindBubble, which hands two styling lambdas
 * to the base class's setupViewDependingOnPreviousMessage. Views are found through findViewById on
 * containerView every time, so no view references are kept between binds.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.chatitem

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.melvinia.beacon.di.koin.KoinAccess
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.presentation.common.ClickThrottle
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.extensions.view.gone
import com.melvinia.beacon.internal.presentation.extensions.view.invisible
import com.melvinia.beacon.internal.presentation.extensions.view.visible
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEventUi
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer

internal class ChatAttachmentViewHolder(
    override val containerView: View,
    private val onOpenAttachment: (AttachmentEventUi) -> Unit,
    private val throttler: ClickThrottle = ClickThrottle()
) : BaseChatViewHolder<AttachmentEventUi>(containerView),
    KoinAccess,
    LayoutContainer {

    private fun applyStatus(status: ChatAttachmentStatus) {
        // Only DOWNLOADING shows the spinner; every other status value, including any added later,
        // renders as downloaded.
        when (status) {
            ChatAttachmentStatus.DOWNLOADING -> showDownloadingState()
            else -> showDownloadedState()
        }
    }

    private fun showDownloadingState() {
        // A disabled view does not fire its click listener, so the attachment can't be opened
        // while it is still downloading.
        containerView.findViewById<AppCompatTextView>(R.id.attachmentName).isEnabled = false
        containerView.findViewById<ImageView>(R.id.attachmentIcon).invisible()
        containerView.findViewById<ProgressBar>(R.id.downloadingAttachmentLoader).visible()
    }

    private fun showDownloadedState() {
        containerView.findViewById<AppCompatTextView>(R.id.attachmentName).isEnabled = true
        containerView.findViewById<ImageView>(R.id.attachmentIcon).visible()
        containerView.findViewById<ProgressBar>(R.id.downloadingAttachmentLoader).gone()
    }

    private fun bindBubble(event: AttachmentEventUi) {
        // The first lambda restyles the bubble from event.isFirstInGroup and hides the avatar. The
        // second applies the initial bubble background and shows the agent's avatar or initials.
        // The base class picks which one runs from the root container and event.isGrouped.
        setupViewDependingOnPreviousMessage(
            containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer),
            event.isGrouped,
            { setBubbleStyle(event.isFirstInGroup) },
            {
                containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background =
                    ContextCompat.getDrawable(
                        containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).context,
                        R.drawable.hs_beacon_agent_chat_initial_bubble_bg
                    )
                containerView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).renderAvatarOrInitials(
                    event.agent.avatarUrl,
                    event.agent.initials
                )
                containerView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).visible()
            }
        )
    }

    private fun setBubbleStyle(isLastInGroup: Boolean) {
        containerView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).invisible()

        // bindBubble passes event.isFirstInGroup here. True picks the middle bubble background and
        // false the normal one; the avatar is hidden in both cases.
        if (isLastInGroup) {
            containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background =
                ContextCompat.getDrawable(
                    containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).context,
                    R.drawable.hs_beacon_agent_chat_middle_bubble_bg
                )
        } else {
            containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background =
                ContextCompat.getDrawable(
                    containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).context,
                    R.drawable.hs_beacon_agent_chat_normal_bubble_bg
                )
        }
    }

    override fun bind(event: AttachmentEventUi) {
        containerView.findViewById<AppCompatTextView>(R.id.attachmentName).text = event.fileName
        // Repeated taps are throttled before the attachment is opened
        containerView.findViewById<AppCompatTextView>(R.id.attachmentName).setOnClickListener {
            throttler.throttle { onOpenAttachment(event) }
        }

        applyStatus(event.attachmentStatus)
        bindBubble(event)
    }
}
