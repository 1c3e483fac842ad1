/*
 * Groups a conversation's id, subject, thread count, first and optional last thread previews,
 * agents and threads.
 */
package com.melvinia.beacon.internal.domain.model

internal data class BeaconConversation(
    val id: String,
    val threadCount: Int,
    val subject: String?,
    val firstThread: BeaconConversationThreadPreview,
    val lastThread: BeaconConversationThreadPreview?,
    val agents: List<BeaconConversationParticipant>,
    val threads: List<BeaconConversationThread>
)
