package com.melvinia.beacon.internal.domain.model

/**
 * The picked file can't be read from where it is (it was moved, or its permission is gone), so it
 * can't be sent; the message says so to the user.
 */
internal class InvalidFileLocation(message: String) : AttachmentUploadException(message, null)
