package com.melvinia.beacon.internal.domain.model

import beacon.document.file.compat.DocumentFileCompat

/**
 * The picked file is over the attachment size limit.
 */
internal class FileTooLarge(message: String, documentFileCompat: DocumentFileCompat) :
    AttachmentUploadException(message, documentFileCompat)
