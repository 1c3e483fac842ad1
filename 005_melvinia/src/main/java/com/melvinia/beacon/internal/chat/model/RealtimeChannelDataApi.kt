/*
 * Carries a required auth string and nullable channel data, which Moshi reads from the snake_case
 * JSON keys.
 */
package com.melvinia.beacon.internal.chat.model

import com.squareup.moshi.Json

data class RealtimeChannelDataApi(
    @field:Json(name = "channel_data")
    val channelData: String?,
    @field:Json(name = "auth")
    val auth: String
)
