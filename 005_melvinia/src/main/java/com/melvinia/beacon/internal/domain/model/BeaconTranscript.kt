/*
 * Groups transcript events with a list of agents, and both lists are required.
 */
package com.melvinia.beacon.internal.domain.model

internal data class BeaconTranscript(
    val events: List<BeaconTranscriptEvent>,
    val agents: List<BeaconAgent>
)
