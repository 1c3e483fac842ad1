/*
 * Fetches a file by url and attachment id, then has AttachmentHelper write it to a temporary file
 * under the attachment's filename, returning the helper's result, null included.
 */
package com.melvinia.beacon.attachment.download

import com.melvinia.beacon.internal.data.remote.BeaconService
import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import java.io.File

internal class AttachmentFileDownloader(
    private val apiClient: BeaconService,
    private val attachmentHelper: AttachmentHelper
) {
    suspend fun downloadFile(url: String, attachment: BeaconAttachment): File? =
        attachmentHelper.writeToTempFile(attachment.filename, apiClient.downloadFile(url, attachment.id))
}
