package com.melvinia.beacon.internal.domain.model

/**
 * The picked file could not be read or copied for upload.
 */
internal class NetworkException(message: String) : AttachmentUploadException(message, null)
