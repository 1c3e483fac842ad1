/*
 * Attachment requests form a closed set of BeaconAction subtypes, so a Kotlin `when` over
 * AttachmentAction can cover every case without an else branch. Each data class only carries the
 * values for one request.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.model.BeaconAttachment
import java.io.File

internal sealed class AttachmentAction : BeaconAction() {

    /**
     * The upload holds a total attachment count alongside the single Attachment.
     */
    data class UploadAttachment(
        val totalAttachments: Int,
        val attachment: Attachment
    ) : AttachmentAction()

    /**
     * This download is keyed by an AttachmentState plus a separate id and target directory, unlike
     * the conversation-based download below.
     */
    data class DownloadAttachment(
        val attachment: AttachmentState,
        val attachmentId: String,
        val fileDir: File
    ) : AttachmentAction()

    /**
     * Downloads a [BeaconAttachment] of a conversation into [cacheDir].
     */
    data class DownloadThreadAttachment(
        val conversationId: String,
        val attachment: BeaconAttachment,
        val cacheDir: File
    ) : AttachmentAction()

    /**
     * Opens a [BeaconAttachment] of a conversation.
     */
    data class OpenThreadAttachment(
        val conversationId: String,
        val attachment: BeaconAttachment
    ) : AttachmentAction()

    /**
     * Deletes an attached file.
     */
    data class DeleteAttachment(val attachment: AttachmentState) : AttachmentAction()
}
