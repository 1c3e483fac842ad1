/*
 * Holds one value of the pusherAuth response map: a status code plus channel data.
 */
package com.melvinia.beacon.internal.data.remote.chat

import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
internal data class RealtimeChannelApi(
    @Json(name = "status") val status: Int,
    @Json(name = "data") val data: RealtimeChannelDataApi
)
