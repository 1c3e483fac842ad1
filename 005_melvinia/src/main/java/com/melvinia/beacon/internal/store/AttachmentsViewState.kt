/*
 * A closed set of attachment view states, each a subtype of BeaconViewState, so a `when` over them
 * can be exhaustive. Some states carry an AttachmentState, the three thread states carry a
 * BeaconAttachment, and the two error states carry a Throwable.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.model.BeaconAttachment
import java.io.File

internal sealed class AttachmentsViewState : BeaconViewState() {

    /**
     * A singleton with no payload, so every emission of it is the same instance.
     */
    object TooManyAttachments : AttachmentsViewState()

    data class FileAttachmentTooLarge(
        val maxSize: Long
    ) : AttachmentsViewState()

    data class DeleteAttachmentError(
        val error: Throwable
    ) : AttachmentsViewState()

    data class DeletedAttachmemt(val attachmentState: AttachmentState) :
        AttachmentsViewState()

    data class UploadingAttachment(val attachmentState: AttachmentState) :
        AttachmentsViewState()

    data class DownloadingAttachment(val attachmentState: AttachmentState) :
        AttachmentsViewState()

    data class DownloadedAttachment(
        val attachmentState: AttachmentState,
        val downloadedFile: File
    ) : AttachmentsViewState()


    data class DownloadingThreadAttachment(
        val attachment: BeaconAttachment
    ) : AttachmentsViewState()

    /**
     * The only thread state that also carries a conversation id next to the attachment.
     */
    data class DownloadThreadAttachment(
        val conversationId: String,
        val attachment: BeaconAttachment
    ) : AttachmentsViewState()

    /**
     * Holds both the attachment and the local File that it was saved to.
     */
    data class DownloadedThreadAttachment(
        val attachment: BeaconAttachment,
        val downloadedFile: File
    ) : AttachmentsViewState()

    data class DownloadingError(val throwable: Throwable) :
        AttachmentsViewState()
}
