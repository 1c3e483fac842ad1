/*
 * Nests the user wrapper under data for real-time events that carry a user.
 */
package com.melvinia.beacon.internal.chat.model

internal data class RealTimeEventWithUserApiWrapper(
    val data: RealTimeEventUserWrapper
)
