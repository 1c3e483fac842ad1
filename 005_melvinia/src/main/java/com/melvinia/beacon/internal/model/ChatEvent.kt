/*
 * Holds one event's type, body, createdAt and author; attachments may be null as well as empty.
 */
package com.melvinia.beacon.internal.model

internal data class ChatEvent(
    val id: String,
    val type: String,
    val body: String,
    val createdAt: String,
    val author: Author,
    val attachments: List<ChatAttachment>?
)
