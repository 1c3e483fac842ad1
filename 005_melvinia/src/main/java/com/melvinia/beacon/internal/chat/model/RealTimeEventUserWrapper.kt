/*
 * Wraps a UserApi under a user field for real-time payloads.
 */
package com.melvinia.beacon.internal.chat.model

internal data class RealTimeEventUserWrapper(
    val user: UserApi
)
