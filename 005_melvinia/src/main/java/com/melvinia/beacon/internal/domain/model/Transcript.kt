/*
 * Pairs transcript events with their agents, mapped by Moshi from JSON.
 */
package com.melvinia.beacon.internal.domain.model

import com.squareup.moshi.Json

internal data class Transcript(

    @Json(name = "events") val events: List<TranscriptEvent>,
    @Json(name = "agents") val agents: List<BeaconAgent>,
)
