/*
 * Pairs a conversation identifier with its title, both non-null.
 */
package com.melvinia.beacon.internal.domain.model

internal data class BeaconThreadInfo(
    val conversationId: String,
    val title: String
)
