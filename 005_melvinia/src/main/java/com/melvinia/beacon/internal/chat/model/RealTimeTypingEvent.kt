/*
 * Pairs a typing user with an isNote flag that is false unless given.
 */
package com.melvinia.beacon.internal.chat.model

data class RealTimeTypingEvent(
    val user: UserApi,
    val isNote: Boolean = false
)
