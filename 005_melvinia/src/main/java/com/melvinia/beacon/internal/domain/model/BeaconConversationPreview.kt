/*
 * Summarises a conversation with its id, thread count, nullable subject and agents; first and last
 * thread previews default to null.
 */
package com.melvinia.beacon.internal.domain.model

internal data class BeaconConversationPreview(
    val id: String,
    val threadCount: Int,
    val subject: String?,
    val firstThread: BeaconConversationThreadPreview? = null,
    val lastThread: BeaconConversationThreadPreview? = null,
    val agents: List<BeaconConversationParticipant>
)
