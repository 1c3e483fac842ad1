/*
 * Attachment error for I/O failures, with no document attached.
 */
package com.melvinia.beacon.internal.domain.model

class IOError(message: String) : AttachmentError(message, null)
