package com.melvinia.beacon.internal.data.realtime

import androidx.annotation.Keep

/**
 * Outer envelope of a realtime chat event; the payload sits under data.
 */
@Keep
internal data class RealTimeEventApiWrapper(
    val data: RealTimeEventDataApi
)
