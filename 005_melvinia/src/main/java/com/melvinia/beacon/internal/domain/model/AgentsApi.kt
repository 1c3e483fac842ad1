/*
 * Moshi model for a JSON object whose "items" array holds BeaconAgent entries.
 */
package com.melvinia.beacon.internal.domain.model

import com.squareup.moshi.Json

internal data class AgentsApi(
    @Json(name = "items")
    val items: List<BeaconAgent>
)
