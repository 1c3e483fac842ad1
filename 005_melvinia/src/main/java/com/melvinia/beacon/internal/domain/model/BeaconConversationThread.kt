/*
 * Describes one conversation thread: its creation time kept as a string, a customer-viewed flag,
 * body, attachments and type, with nullable author and transcript.
 */
package com.melvinia.beacon.internal.domain.model

internal data class BeaconConversationThread(
    val id: String,
    val createdAt: String,
    val customerViewed: Boolean,
    val body: String,
    val createdBy: BeaconPreviousMessageCreatedBy?,
    val attachments: List<BeaconAttachment>,
    val type: BeaconConversationType,
    val transcript: BeaconTranscript?
)
