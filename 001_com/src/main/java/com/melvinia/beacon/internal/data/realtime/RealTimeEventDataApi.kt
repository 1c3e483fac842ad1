/*
 * Raw realtime event payload as received; eventId is nullable, so consumers must handle payloads
 * without one.
 */
package com.melvinia.beacon.internal.data.realtime

import androidx.annotation.Keep

@Keep
internal data class RealTimeEventDataApi(
    val action: String,
    val chatId: String,
    val eventId: String?,
    val timestamp: Long
)
