package com.melvinia.beacon.internal.domain.model

import documentfile.FileDocument

/**
 * Open for subclassing; carries the related FileDocument, which may be null.
 */
internal open class AttachmentUploadException(message: String, val documentFileCompat: FileDocument?) : Throwable(message)
