/*
 * Bundles an id, updatedAt, agent list, customer and pusher strings; none are nullable.
 */
package com.melvinia.beacon.internal.model

internal data class ChatEnvelope(
    val id: String,
    val updatedAt: String,
    val agent: List<BeaconAgent>,
    val customer: Customer,
    val pusher: List<String>
)
