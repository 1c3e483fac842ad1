/*
 * Renders one image chat event, loading the picture from a local URI when one is present and
 * otherwise from the event's URL. The row is revealed once loading succeeds. bind wires the
 * tap-to-view handler, starts the image load, then picks the failed or sent state by status. The
 * failed state adds a retry tap, a status text and failed bubble drawables, and the sent state
 * clears them.
 */
package chat.view

import android.net.Uri
import android.view.View
import androidx.core.content.ContextCompat
import common.ImageLoader
import common.StringResolver
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.ui.R
import extensions.hideView
import extensions.showView
import di.KoinAware
import org.koin.core.component.inject
import model.EndUserChatEvent
import databinding.ImageItemBinding

internal class ImageViewHolder(
  private val containerView: View,
  private val attachmentUploadFailsListener: (EndUserChatEvent) -> Unit,
  private val onImageTap: (String, View) -> Unit
) : ChatItemViewHolder(containerView),
  KoinAware {

  private val viewModel: StringResolver by inject()
  private val binding = ImageItemBinding.bind(containerView)

  private fun EndUserChatEvent.bindSentState() {
    binding.chatItemStatusText.hideView()
    binding.chatItemRootContainer.setOnClickListener(null)
    // The same holds for the failed bubble background.
    binding.bubble.background = null
    bindBubbleBackground()
  }

  private fun EndUserChatEvent.bindFailedState() {
    binding.chatItemRootContainer.setOnClickListener {
      attachmentUploadFailsListener(this)
    }
    bindStatusText()
    bindFailedBubble()
  }

  private fun bindStatusText() {
    with(binding.chatItemStatusText) {
      setText(viewModel.resolveStatusText())
      showView()
    }
  }

  private fun onSuccessLoadingImage() {
    // Passed as the success callback to every ImageLoader call here; it shows the whole row, not
    // only the image.
    itemView.showView()
  }

  private fun EndUserChatEvent.bindImage() {
    // let returns Unit for a non-null URI, so the elvis branch runs only when localUri is null.
    localUri?.let {
      loadImageUri(it)
    } ?: loadCustomerImage()
  }

  private fun EndUserChatEvent.loadCustomerImage() {
    // Customer images load as they are; any other sender's image goes through loadRound.
    if (isFromCustomer) {
      ImageLoader(binding.chatItemImageCustomer).load(imageUrl, ::onSuccessLoadingImage)
    } else {
      ImageLoader(binding.chatItemImageCustomer).loadRound(imageUrl, ::onSuccessLoadingImage)
    }
  }

  private fun EndUserChatEvent.loadImageUri(uri: Uri) {
    if (isFromCustomer) {
      ImageLoader(binding.chatItemImageCustomer).load(uri, ::onSuccessLoadingImage)
    } else {
      ImageLoader(binding.chatItemImageCustomer).loadRound(uri, ::onSuccessLoadingImage)
    }
  }

  private fun EndUserChatEvent.bindBubbleBackground() {
    bindBubble(
      container = binding.chatItemRootContainer,
      startBubbleSpace = isFirstInGroup,
      normalCallback = {},
      initialCallback = {}
    )
  }

  private fun EndUserChatEvent.bindFailedBubble() {
    bindBubble(
      container = binding.chatItemRootContainer,
      startBubbleSpace = isFirstInGroup,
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
    with(binding) {
      // The tap always hands over imageUrl, even when the picture was loaded from localUri.
      chatItemImageCustomer.setOnClickListener { onImageTap(event.imageUrl, chatItemImageCustomer) }
      // Set on every bind so the image is clipped to its view outline.
      chatItemImageCustomer.clipToOutline = true
      chatItemImageCustomer.contentDescription = event.text
    }
    event.bindImage()
    when(event.status) {
      ChatEventStatus.FAILED -> event.bindFailedState()
      else -> event.bindSentState()
    }
  }
}
