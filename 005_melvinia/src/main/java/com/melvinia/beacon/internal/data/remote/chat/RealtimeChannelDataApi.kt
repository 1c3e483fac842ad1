/*
 * Moshi reads the JSON keys channel_data and auth into this model, and channel_data may be null.
 */
package com.melvinia.beacon.internal.data.remote.chat

import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
internal data class RealtimeChannelDataApi(
    @Json(name = "channel_data")
    val channelData: String?,
    @Json(name = "auth")
    val auth: String
)
