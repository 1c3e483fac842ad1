package com.melvinia.beacon.internal.domain.attachments

import com.melvinia.beacon.internal.model.BeaconAttachment
import com.melvinia.beacon.internal.store.AttachmentAction
import com.melvinia.beacon.internal.store.AttachmentState
import java.io.File
import java.io.IOException

/**
 * Attachment transfers against Beacon. Upload and download report progress through their
 * callbacks, but any of these calls may also throw IOException directly, so callers must handle
 * both paths. Deletion has no callback, so its failure can surface only as a thrown exception.
 */
interface AttachmentsService {

    /**
     * Uploads a file to Beacon
     *
     * [action] action describing the file that needs upload
     *
     * [callback] where upload status should be posted
     */
    @Throws(IOException::class)
    fun uploadAttachment(
        action: AttachmentAction.UploadAttachment,
        callback: UploadAttachmentCallback
    )

    /**
     * Downloads a file previously uploaded to beacon
     *
     * [downloadDirectory]  file directory where downloaded file should be placed
     *
     * [attachmentId] id of the downloaded file
     *
     * [attachment] attachment state associated with the downloaded file
     *
     * [callback] where download status should be posted
     */
    @Throws(IOException::class)
    fun downloadAttachment(
        downloadDirectory: File,
        attachmentId: String,
        attachment: AttachmentState,
        callback: DownloadAttachmentCallback
    )

    /**
     * Downloads an attachment for a given conversation
     *
     * [downloadDirectory]  file directory where downloaded file should be placed
     *
     * [conversationId] id of the current conversation
     *
     * [attachment] attachment to download
     *
     * [callback] download callback
     */
    @Throws(IOException::class)
    fun downloadThreadAttachment(
        downloadDirectory: File,
        conversationId: String,
        attachment: BeaconAttachment,
        callback: DownloadAttachmentCallback
    )

    /**
     * Deletes a file previously uploaded to Beacon
     *
     * [attachmentId] attachment ID by which the file will be deleted
     *
     */
    @Throws(IOException::class)
    fun deleteAttachment(attachmentId: String)
}
