/*
 * Carries a message id, body text and optional attachments, which default to an empty list.
 */
package com.melvinia.beacon.internal.chat.model

internal data class AddMessageBody(
    val id: String,
    val body: String,
    val attachments: List<ChatAttachment> = emptyList()
)
