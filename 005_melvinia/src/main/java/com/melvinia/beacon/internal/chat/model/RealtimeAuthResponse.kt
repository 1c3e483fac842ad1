/*
 * Holds realtime channel results keyed by string, one entry per channel.
 */
package com.melvinia.beacon.internal.chat.model

data class RealtimeAuthResponse(val channels: Map<String, RealtimeChannelApi>)
