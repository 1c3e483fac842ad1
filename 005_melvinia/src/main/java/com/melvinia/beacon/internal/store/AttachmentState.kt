/*
 * Models an attachment's upload, deletion and download stages as a closed set of states, so a when
 * over them can be exhaustive.
 */
package com.melvinia.beacon.internal.store

internal sealed class AttachmentState {
    data class Uploading(val attachment: Attachment) : AttachmentState()
    data class Uploaded(val attachment: Attachment, val attachmentId: String) : AttachmentState()
    data class Deleted(val attachment: Attachment, val attachmentId: String) : AttachmentState()
    data class FailedUpload(val fileName: String, val errorMessage: String) : AttachmentState()
    /**
     * Download states wrap an Uploaded state rather than a bare Attachment, so they carry its
     * attachmentId.
     */
    data class Downloading(val attachment: AttachmentState.Uploaded) : AttachmentState()
    data class Downloaded(val attachment: AttachmentState.Uploaded) : AttachmentState()
    data class FailedDownload(val fileName: String, val errorMessage: String) : AttachmentState()
}
