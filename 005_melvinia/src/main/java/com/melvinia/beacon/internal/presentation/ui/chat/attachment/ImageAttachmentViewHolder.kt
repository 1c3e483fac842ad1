/*
 * Shows an agent's image attachment in a chat list row by loading it into an image view and
 * toggling a downloading panel and an error panel from the loader's start, success and error
 * callbacks. bind resets both panels, stores the item for those callbacks, sets the texts, starts
 * the load and sets up the author avatar. The error panel offers a retry that reloads the stored
 * item's URL.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment

import android.view.View
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.common.ImageLoader
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.makeInvisible
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatMediaUi
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_chat_item_agent_attachment_image.*
import org.koin.core.inject

internal class ImageAttachmentViewHolder(
    override val containerView: View,
    val onImageTap: (String, View) -> Unit
) : ChatBaseViewHolder<ChatMediaUi>(containerView), KoinComponentHolder, LayoutContainer {

    /**
     * Resolved through Koin on first use, which happens in bindLabels.
     */
    private val strings: BeaconStrings by inject()

    /**
     * Set on each bind; the retry listener reads it only when tapped, so a retry uses the URL of
     * the item bound at that moment.
     */
    private lateinit var attachment: ChatMediaUi

    override fun bind(event: ChatMediaUi) {
        chatItemImageAgent.setOnClickListener { onImageTap(event.url, chatItemImageAgent) }
        chatItemImageAgent.clipToOutline = true
        // Both panels are hidden first so a reused holder does not keep the previous item's
        // progress or error state.
        chatItemImageErrorContainer.hide()
        chatItemDownloadingContainer.hide()
        // Must be assigned before bindLabels, which reads attachment.name; reading an unset
        // lateinit would throw.
        this.attachment = event
        bindLabels()
        // GIFs go through loadGif, other images through load; both report back to the same three
        // callbacks.
        if (event.isGif) loadImage(event.url) else loadImageWithFallback(event.url)
        bindAuthorAvatar(event)
    }

    private fun bindLabels() {
        chatItemTapToRetryText.text = strings.chatTapToRetry
        chatItemImageDownloadFailed.text = strings.downloadingImageAttachmentFailed
        chatItemDownloadingText.text = strings.downloadingImageAttachment
        chatItemImageAgent.contentDescription = attachment.name
    }

    private fun loadImage(url: String) {
        val imageLoader = ImageLoader(chatItemImageAgent)
        imageLoader.loadGif(url, ::onSuccessLoadingImage, ::onError, ::onStart)
    }

    private fun loadImageWithFallback(url: String) {
        val imageLoader = ImageLoader(chatItemImageAgent)
        imageLoader.load(url, ::onSuccessLoadingImage, ::onError, ::onStart)
    }

    // Loading started: hide any previous error and show the progress container
    private fun onStart() {
        chatItemImageErrorContainer.hide()
        chatItemDownloadingContainer.show()
    }

    private fun onSuccessLoadingImage() {
        chatItemDownloadingContainer.hide()
    }

    // Loading failed: show the error container with a tap-to-retry action
    private fun onError() {
        chatItemDownloadingContainer.hide()
        chatItemTapToRetry.setOnClickListener {
            loadImageWithFallback(attachment.url)
        }
        chatItemImageErrorContainer.show()
    }

    private fun bindAuthorAvatar(event: ChatMediaUi) {
        // Initials or photo are rendered only when the previous message came from another author;
        // otherwise the avatar is made invisible.
        chatItemRootContainer.setupViewDependingOnPreviousMessage(
            event.isPreviousFromSameAuthor,
            onSameAuthor = {
                chatItemAuthorAvatar.makeInvisible()
            },
            onNewAuthor = {
                chatItemAuthorAvatar.apply {
                    renderAvatarOrInitials(event.author.initials, event.author.photo)
                    show()
                }
            }
        )
    }
}
