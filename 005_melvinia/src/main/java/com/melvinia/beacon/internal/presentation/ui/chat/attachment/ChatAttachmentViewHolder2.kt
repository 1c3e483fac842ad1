/*
 * Binds a customer's image attachment into a chat row. It wires a tap on the picture, loads the
 * picture and styles the row by upload status. `bind` is the only entry point: it loads the image
 * first, then branches on status. FAILED makes the whole row report the event to
 * `attachmentUploadFailsListener`, shows an error string and picks a failed bubble background by
 * author continuity. Any other status clears the row click, hides the status text and drops the
 * bubble background. Because holders are reused, each branch undoes what the other one sets.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment

import android.net.Uri
import android.view.View
import androidx.core.content.ContextCompat
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.common.ImageLoader
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.removeClickListener
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatMediaUi
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_chat_item_customer_attachment_image.*
import org.koin.core.inject

internal class ChatAttachmentViewHolder2(
    override val containerView: View,
    val attachmentUploadFailsListener: ((ChatMediaUi) -> Unit),
    val onImageTap: ((String, View) -> Unit)
) : ChatBaseViewHolder<ChatMediaUi>(containerView),
    KoinComponentHolder,
    LayoutContainer {

    /**
     * Injected lazily through Koin and read only when a failed upload needs its error text.
     */
    private val stringResolver: BeaconStrings by inject()

    override fun bind(event: ChatMediaUi) {
        // The tap always passes `event.url`, even when the picture on screen came from `localUri`.
        chatItemImageCustomer.setOnClickListener { onImageTap(event.url, chatItemImageCustomer) }
        // Clips the image's drawing to the view's outline, so the picture follows the outline's
        // shape.
        chatItemImageCustomer.clipToOutline = true
        chatItemImageCustomer.contentDescription = event.name
        loadCustomerImage(event)
        // Only FAILED gets retry handling. Every other status goes through the
        // pending path.
        when (event.status) {
            ChatEventStatus.FAILED -> {
                bindRetryableState(event)
            }
            else -> {
                bindPendingState(event)
            }
        }
    }

    private fun bindPendingState(event: ChatMediaUi) {
        // Without this, a holder last bound to a failed upload would still send taps to the
        // failure listener.
        chatItemRootContainer.removeClickListener()
        chatItemStatusText.hide()
        // A holder reused from a failed upload still has the failed bubble; the layout has none.
        chatItemBubble.background = null
        bindDeliveryState(event)
    }

    private fun bindRetryableState(event: ChatMediaUi) {
        // Every tap calls the listener directly; unlike the text message holder, there is no
        // throttling here.
        chatItemRootContainer.setOnClickListener {
            attachmentUploadFailsListener(event)
        }
        bindStatusText()
        bindFailedBubbles(event)
    }

    private fun bindStatusText() {
        chatItemStatusText.apply {
            text = stringResolver.chatAttachmentUploadError
            show()
        }
    }

    /**
     * A message that follows one from the same author gets the normal failed bubble; a new
     * author's first message gets the initial failed bubble.
     */
    private fun bindFailedBubbles(event: ChatMediaUi) {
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

    private fun bindDeliveryState(event: ChatMediaUi) {
        // Both callbacks are no-ops, so only the helper's own handling of the root container
        // applies.
        chatItemRootContainer.setupViewDependingOnPreviousMessage(
            event.isPreviousFromSameAuthor,
            onSameAuthor = {},
            onNewAuthor = {}
        )
    }

    private fun loadCustomerImage(event: ChatMediaUi) {
        // A non-null `localUri` wins; the remote `url` is used only when `localUri` is null.
        event.localUri?.let { localUri ->
            loadImageFromUri(event, localUri)
        } ?: run {
            loadImageWithPlaceholder(event)
        }
    }

    private fun loadImageWithPlaceholder(event: ChatMediaUi) {
        val imageLoader = ImageLoader(chatItemImageCustomer)

        // `isGif` chooses the GIF loader over the still-image loader for the same `url`.
        if (event.isGif) {
            imageLoader.loadGif(
                event.url,
                ::onSuccessLoadingImage
            )
        } else {
            imageLoader.load(
                event.url,
                ::onSuccessLoadingImage
            )
        }
    }

    /**
     * This mirrors the URL path, but reads from the local URI.
     */
    private fun loadImageFromUri(event: ChatMediaUi, uri: Uri) {
        val imageLoader = ImageLoader(chatItemImageCustomer)
        if (event.isGif) {
            imageLoader.loadGif(
                uri,
                ::onSuccessLoadingImage
            )
        } else {
            imageLoader.load(uri, ::onSuccessLoadingImage)
        }
    }

    private fun onSuccessLoadingImage() {
        // The item view is made visible only from the loaders' success callback.
        itemView.show()
    }
}
