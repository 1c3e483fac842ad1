/*
 * Combines an integer status with the data for one realtime channel.
 */
package com.melvinia.beacon.internal.chat.model

data class RealtimeChannelApi(val status: Int, val data: RealtimeChannelDataApi)
