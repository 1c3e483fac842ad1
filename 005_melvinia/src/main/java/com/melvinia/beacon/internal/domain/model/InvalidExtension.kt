package com.melvinia.beacon.internal.domain.model

import beacon.document.file.compat.DocumentFileCompat

/**
 * The picked file's extension is one attachments may not have.
 */
internal class InvalidExtension(message: String, documentFileCompat: DocumentFileCompat) :
    AttachmentUploadException(message, documentFileCompat)
