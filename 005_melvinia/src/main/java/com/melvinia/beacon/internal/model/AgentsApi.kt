/*
 * Wraps a list of BeaconAgent values in one immutable data class.
 */
package com.melvinia.beacon.internal.model

internal data class AgentsApi(
    val agents: List<BeaconAgent>
)
