/*
 * Moshi model for a response that holds only a conversation count.
 */
package com.melvinia.beacon.internal.domain.model

import com.squareup.moshi.Json

internal data class BeaconConversationsCountApi(
	@Json(name = "count") val count: Int
)
