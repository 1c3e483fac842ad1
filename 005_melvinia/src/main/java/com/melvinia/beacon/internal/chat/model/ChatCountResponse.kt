/*
 * Holds results, a map from String keys to Long counts.
 */
package com.melvinia.beacon.internal.chat.model

internal data class ChatCountResponse(
    val results: Map<String, Long>
)
