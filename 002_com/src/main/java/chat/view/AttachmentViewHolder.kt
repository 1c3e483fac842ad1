/*
 * Renders one attachment chat event as a tappable label inside a bubble, choosing between a failed
 * look and a sent look. bind sets the label text, then calls one state binder based on the event's
 * status. That binder sets the listeners, the label colour and the status text. It also hands
 * isFirstInGroup and two drawable-setting callbacks to the inherited bindBubble. Each state undoes
 * what the other sets, because the same views can be bound again for a different event.
 */
package chat.view

import android.view.View
import androidx.core.content.ContextCompat
import common.StringResolver
import common.Throttler
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.ui.R
import extensions.hideView
import extensions.showView
import di.KoinAware
import org.koin.core.component.inject
import model.EndUserChatEvent
import databinding.AttachmentItemBinding

internal class AttachmentViewHolder(
  private val containerView: View,
  private val onOpenAttachment: (EndUserChatEvent) -> Unit,
  private val attachmentUploadFailsListener: (EndUserChatEvent) -> Unit,
  private val throttler: Throttler = Throttler(),
) : ChatItemViewHolder(containerView), KoinAware {

  /**
   * Resolved lazily through Koin on first use; only bindStatusText reads it.
   */
  private val viewModel: StringResolver by inject()
  private val binding = AttachmentItemBinding.bind(containerView)

  private fun bindFailedState(event: EndUserChatEvent) {
    with(binding) {
      // In the failed state a tap anywhere on the row reports the event to the upload-failure
      // listener, and the label stops opening the attachment.
      chatItemRootContainer.setOnClickListener { attachmentUploadFailsListener(event) }
      attachmentInfo.label.setOnClickListener(null)
      // Clearing the listener does not clear the clickability left by an earlier sent bind, so it
      // is turned off explicitly.
      attachmentInfo.label.isClickable = false
      with(attachmentInfo) {
        label.setTextColor(
          ContextCompat.getColor(chatItemRootContainer.context, R.color.hs_beacon_chat_end_text_header_color)
        )
      }
      bindStatusText()
      bindFailedBubble(event)
    }
  }

  private fun bindSentState(event: EndUserChatEvent) {
    binding.chatItemStatusText.hideView()
    // Removes the retry tap left by an earlier failed bind.
    binding.chatItemRootContainer.setOnClickListener(null)

    binding.attachmentInfo.label.setOnClickListener {
      // The default Throttler is created per holder, so throttling state is not shared between
      // rows.
      throttler.throttle { onOpenAttachment(event) }
    }

    with(binding) {
      with(attachmentInfo) {
        label.setTextColor(
          ContextCompat.getColor(chatItemRootContainer.context, R.color.hs_beacon_text_link_color)
        )
      }
      bindSentBubble(event)
    }
  }

  private fun bindStatusText() {
    with(binding.chatItemStatusText) {
      setText(viewModel.resolveStatusText())
      showView()
    }
  }

  private fun bindSentBubble(event: EndUserChatEvent) {
    bindBubble(
      container = binding.chatItemRootContainer,
      startBubbleSpace = event.isFirstInGroup,
      initialCallback = {
        binding.bubble.background = ContextCompat.getDrawable(
          binding.chatItemRootContainer.context,
          R.drawable.hs_beacon_customer_chat_normal_bubble_bg
        )
      },
      normalCallback = {
        binding.bubble.background = ContextCompat.getDrawable(
          binding.chatItemRootContainer.context,
          R.drawable.hs_beacon_customer_chat_initial_bubble_bg
        )
      }
    )
  }

  private fun bindFailedBubble(event: EndUserChatEvent) {
    bindBubble(
      container = binding.chatItemRootContainer,
      startBubbleSpace = event.isFirstInGroup,
      initialCallback = {
        binding.bubble.background = ContextCompat.getDrawable(
          binding.chatItemRootContainer.context,
          R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg
        )
      },
      normalCallback = {
        binding.bubble.background = ContextCompat.getDrawable(
          binding.chatItemRootContainer.context,
          R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg
        )
      }
    )
  }

  fun bind(event: EndUserChatEvent) {
    binding.attachmentInfo.label.text = event.text
    // Every status other than FAILED takes the sent path.
    when (event.status) {
      ChatEventStatus.FAILED -> bindFailedState(event)
      else -> bindSentState(event)
    }
  }
}
