/*
 * Models a file attachment in the chat, always typed as ChatEventType.attachment and never marked
 * as updating a typing message. The attachment id becomes the base event id, while eventId is kept
 * as its own field. Image and GIF flags come from the mime string.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.model

import android.net.Uri
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.presentation.extensions.isGif
import com.melvinia.beacon.internal.presentation.extensions.isImage

data class ChatMediaUi(
    val attachmentId: String,
    val eventId: String,
    val mediaStatus: ChatEventStatus,
    val attachmentAuthorUi: AuthorUi,
    val name: String,
    val url: String,
    val size: Long,
    val mime: String,
    val thumbnailUrl: String?,
    val attachmentIsPreviousMessageFromSameAuthor: Boolean = false,
    val attachmentIsNextMessageFromSameAuthor: Boolean = false,
    val localUri: Uri?,
    val attachmentStatus: ChatAttachmentStatus = ChatAttachmentStatus.Finished,
    val isFromUnfurling: Boolean
) : ChatEventUi(
    attachmentId,
    ChatEventType.attachment,
    mediaStatus,
    attachmentAuthorUi,
    false,
    attachmentIsPreviousMessageFromSameAuthor,
    attachmentIsNextMessageFromSameAuthor
) {
    val isImage: Boolean
        get() = mime.isImage()

    val isGif: Boolean
        get() = mime.isGif()

    override fun isSameContentAs(other: ChatEventUi): Boolean {
        // The base check runs first; other must then also be a ChatMediaUi with the same
        // attachmentStatus, so a status change, for example to Finished, makes the item differ
        // even when id, status and author match.
        return super.isSameContentAs(other)
                    && other is ChatMediaUi
                    && attachmentStatus == other.attachmentStatus
    }

    override fun toString(): String {
        // attachmentId and mediaStatus are printed from the base id and status, which hold the
        // same constructor values.
        return "ChatMediaUi(attachmentId=$id, eventId=$eventId, mediaStatus=$status, attachmentAuthorUi=${author}, " +
                "name=$name, " +
                "url=$url, size=$size, mime=$mime, thumbnail_url=$thumbnailUrl, " +
                "attachmentIsPreviousMessageFromSameAuthor=$isPreviousFromSameAuthor, " +
                "attachmentIsNextMessageFromSameAuthor=$isNextFromSameAuthor, localUri=$localUri, " +
                "attachmentStatus=$attachmentStatus, " +
                "isFromUnfurling=$isFromUnfurling)"
    }

}
