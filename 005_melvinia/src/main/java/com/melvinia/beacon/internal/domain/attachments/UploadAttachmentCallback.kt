/*
 * Receives the start, the new attachment id, or the failure of an upload.
 */
package com.melvinia.beacon.internal.domain.attachments

internal interface UploadAttachmentCallback {
  fun onStart()

  fun onSuccess(attachmentId: String)

  fun onError(throwable: Throwable)
}
