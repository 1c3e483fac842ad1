/*
 * Carries a real-time event's action, chat id, optional event id and timestamp.
 */
package com.melvinia.beacon.internal.chat.model

internal data class RealTimeEventDataApi(
    val action: String,
    val chatId: String,
    val eventId: String?,
    val timestamp: Long,
)
