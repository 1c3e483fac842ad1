/*
 * Uploads attachments through the remote service one at a time, in list order, and collects the id
 * returned for each. The first failed upload ends the loop and is rethrown as an
 * AttachmentException naming that attachment.
 */
package com.melvinia.beacon.conversation.results

import com.melvinia.beacon.agent.Attachment
import com.melvinia.beacon.internal.data.remote.BeaconService

internal class AttachmentUploader(
    private val apiClient: BeaconService
) {

    /**
     * @return a list of the uploaded attachment ids [String]
     */
    @Throws(AttachmentException::class)
    suspend fun uploadAttachments(attachments: List<Attachment>): List<String> {
        val uids = mutableListOf<String>()
        attachments.forEach { attachment ->
            runCatching { apiClient.uploadAttachment(attachment) }
                .onSuccess { uid -> uids += uid }
                .onFailure { throw AttachmentException(attachment) }
        }

        return uids
    }
}
