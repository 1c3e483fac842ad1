/*
 * Holds one conversation message with its text, creation time, viewed flag, attachments and type,
 * plus a nullable author and transcript.
 */
package com.melvinia.beacon.internal.ui.model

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
