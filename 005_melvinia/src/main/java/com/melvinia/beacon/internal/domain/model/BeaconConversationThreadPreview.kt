/*
 * Summary of one conversation thread: preview text, creation time, type, author and attachments;
 * id, viewed flag, author and attachments may be null.
 */
package com.melvinia.beacon.internal.domain.model

internal data class BeaconConversationThreadPreview(
    val id: String? = null,
    val preview: String,
    val createdAt: String,
    val customerViewed: Boolean?,
    val type: String,
    val createdBy: BeaconPreviousMessageCreatedBy?,
    val attachments: List<BeaconConversationAttachment>?,
)
