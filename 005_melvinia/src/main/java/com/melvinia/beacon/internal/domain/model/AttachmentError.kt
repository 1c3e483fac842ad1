/*
 * Error type for attachment failures, optionally carrying the related document.
 */
package com.melvinia.beacon.internal.domain.model

import beacon.document.file.compat.DocumentFileCompat

open class AttachmentError(message: String, val documentFileCompat: DocumentFileCompat?) : Throwable(message)
