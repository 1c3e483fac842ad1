package com.melvinia.beacon.internal.data.remote.chat

import androidx.annotation.Keep
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.squareup.moshi.Json

/**
 * The agents available to chat, under the JSON key "agents".
 */
@Keep
internal data class AgentsApi(
    @Json(name = "agents")
    val agents: List<BeaconAgent>
)
