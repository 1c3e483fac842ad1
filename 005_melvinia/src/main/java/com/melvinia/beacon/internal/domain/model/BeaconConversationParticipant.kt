/*
 * Holds a conversation participant's name, initials and an optional image value.
 */
package com.melvinia.beacon.internal.domain.model

internal data class BeaconConversationParticipant(
    val name: String,
    val initials: String,
    val image: String?
)
