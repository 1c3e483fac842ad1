/*
 * Turns a HandledAttachment into the store's attachment record. The record keeps the file name,
 * its byte size, the original Uri as a string and the OkHttp multipart part.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.extensions.HandledAttachment
import okhttp3.MultipartBody

/**
 * Internal handling of attachments
 *
 * @param originalUri string form of the attachment's original Uri
 */
internal data class Attachment(
    val fileName: String,
    val fileSize: Long,
    val originalUri: String,
    val part: MultipartBody.Part
) {

    companion object {
        /**
         * fileSize comes from docFile.length() at the moment of conversion and is stored as a
         * Long, so later changes to the file do not update it.
         */
        fun from(handledAttachment: HandledAttachment): Attachment {
            return Attachment(
                fileName = handledAttachment.fileName,
                fileSize = handledAttachment.docFile.length(),
                originalUri = handledAttachment.originalUri.toString(),
                part = handledAttachment.filePart
            )
        }
    }
}
