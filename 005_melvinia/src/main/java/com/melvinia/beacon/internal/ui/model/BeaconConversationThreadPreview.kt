/*
 * A shortened thread whose viewed flag, author and attachments may be null, with its type kept as
 * a plain string.
 */
package com.melvinia.beacon.internal.ui.model

internal data class BeaconConversationThreadPreview(
    val preview: String,
    val createdAt: String,
    val customerViewed: Boolean?,
    val type: String,
    val createdBy: BeaconPreviousMessageCreatedBy?,
    val attachments: List<BeaconConversationAttachment>?
)
