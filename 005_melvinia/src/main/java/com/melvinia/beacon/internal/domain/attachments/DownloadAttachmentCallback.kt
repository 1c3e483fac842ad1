/*
 * Receives the start, the written file, or the failure of a download.
 */
package com.melvinia.beacon.internal.domain.attachments

import java.io.File

internal interface DownloadAttachmentCallback {
  fun onStart()

  fun onSuccess(downloadedFile: File)

  fun onError(throwable: Throwable)
}
