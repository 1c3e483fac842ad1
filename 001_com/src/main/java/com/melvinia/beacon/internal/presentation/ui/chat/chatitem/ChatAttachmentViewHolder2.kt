/*
 * Binds an image attachment chat event into a row: it sets localized labels, loads the image
 * through ImageViewLoader and switches the downloading and error containers from the loader's
 * callbacks. bind stores the event in attachmentUi before calling bindLabels or starting a load,
 * because bindLabels reads its content description and the retry listener set in onError reads its
 * url. Local files go through loadImage and all other urls through loadCachedImage, while a retry
 * tap always uses loadCachedImage.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.chatitem

import android.view.View
import com.melvinia.beacon.di.koin.KoinAccess
import com.melvinia.beacon.internal.presentation.common.BeaconStringProvider
import com.melvinia.beacon.internal.presentation.common.ImageViewLoader
import com.melvinia.beacon.internal.presentation.extensions.view.*
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEventUi
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_item_chat_attachment.*
import org.koin.core.inject

internal class ChatAttachmentViewHolder2(
    override val containerView: View,
    val onImageTap: (String, View) -> Unit
) : BaseChatViewHolder<AttachmentEventUi>(containerView), KoinAccess,
    LayoutContainer {
    private val strings by inject<BeaconStringProvider>()
    /**
     * Set only in bind, so reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var attachmentUi: AttachmentEventUi
    private fun bindLabels() {
        chatItemTapToRetryText.text = strings.tapToRetryText()
        chatItemImageDownloadFailed.text = strings.downloadingImageAttachmentFailedText()
        chatItemDownloadingText.text = strings.downloadingImageAttachmentText()
        chatItemImageAgent.contentDescription = attachmentUi.contentDescription
    }

    /**
     * Each call wraps chatItemImageAgent in a new ImageViewLoader with the same three callbacks as
     * loadCachedImage; only the loader method differs.
     */
    private fun loadImage(imageUrl: String) = with(chatItemImageAgent) {
        ImageViewLoader(this)
            .loadImage(
                imageUrl = imageUrl,
                onSuccess = ::onSuccessLoadingImage,
                onFailure = ::onError,
                onDownloading = ::onStart
            )
    }

    private fun loadCachedImage(imageUrl: String) = with(chatItemImageAgent) {
        ImageViewLoader(this)
            .loadCachedImage(
                imageUrl = imageUrl,
                onSuccess = ::onSuccessLoadingImage,
                onFailure = ::onError,
                onDownloading = ::onStart
            )
    }

    private fun onStart() {
        // Hiding the error container first keeps a retry from showing the error and downloading
        // views together.
        chatItemImageErrorContainer.hide()
        chatItemDownloadingContainer.show()
    }

    private fun onSuccessLoadingImage() {
        chatItemDownloadingContainer.hide()
    }

    private fun onError() {
        chatItemDownloadingContainer.hide()
        // The listener reads attachmentUi when tapped, so after a rebind it retries the current
        // event's url rather than the one that failed.
        chatItemTapToRetry.setOnClickListener { loadCachedImage(attachmentUi.url) }
        chatItemImageErrorContainer.show()
    }

    private fun bindAvatar(event: AttachmentEventUi) {
        with(chatItemRootContainer) {
            setupView(
                event.isGrouped,
                { chatItemAuthorAvatar.invisible() },
                {
                    chatItemAuthorAvatar.renderAvatarOrInitials(
                        event.author.initials,
                        event.author.photoUrl
                    )
                    chatItemAuthorAvatar.show()
                }
            )
        }
    }

    override fun bind(event: AttachmentEventUi) {
        chatItemImageAgent.setOnClickListener {
            // The tapped image view is passed along with the url so the receiver has both.
            onImageTap.invoke(
                event.url,
                chatItemImageAgent
            )
        }
        chatItemImageAgent.clipToOutline = true
        // Both status containers are reset before loading so a previous event's state does not
        // stay visible until the new callbacks run.
        chatItemImageErrorContainer.hide()
        chatItemDownloadingContainer.hide()

        attachmentUi = event
        bindLabels()
        if (event.isLocalFile) loadImage(event.url) else loadCachedImage(event.url)

        bindAvatar(event)
    }
}
