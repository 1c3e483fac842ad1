/*
 * Open throwable for failed attachment uploads that can carry the affected document file, or null.
 */
package com.melvinia.beacon.internal.domain.model

import beacon.document.file.compat.DocumentFileCompat

internal open class AttachmentUploadException(message: String, val documentFileCompat: DocumentFileCompat?) : Throwable(message)
