/*
 * Models a chat attachment as a ChatItemUi of type attachment, passing its status, author and
 * same-author grouping flags to the parent and deriving image and GIF checks from the MIME type.
 */
package com.melvinia.beacon.internal.chat.model

import android.net.Uri
import com.melvinia.beacon.internal.ui.extensions.isGif
import com.melvinia.beacon.internal.ui.extensions.isImage

/**
 * The parent item is keyed by attachmentId, while eventId is kept separately here.
 */
internal data class ChatMediaUi(
    val attachmentId: String,
    val eventId: String,
    val attachmentStatus: ChatEventStatus,
    val attachmentAuthorUi: AuthorUi,
    val name: String,
    val url: String,
    val size: Long,
    val mime: String,
    val thumbnail_url: String?,
    val attachmentIsPreviousMessageFromSameAuthor: Boolean = false,
    val attachmentIsNextMessageFromSameAuthor: Boolean = false,
    val localUri: Uri?
) : ChatItemUi(
    attachmentId,
    ChatEventType.attachment,
    attachmentStatus,
    attachmentAuthorUi,
    false,
    attachmentIsPreviousMessageFromSameAuthor,
    attachmentIsNextMessageFromSameAuthor
) {

    /**
     * Evaluated from mime on each read.
     */
    val isImage: Boolean
        get() = mime.isImage()

    val isGif: Boolean
        get() = mime.isGif()
}
