/*
 * Pairs one page of chat event results with its pagination data.
 */
package com.melvinia.beacon.internal.chat.model

internal data class ChatEventsResponseApi(
    val results: List<ChatEventApi>,
    val pagination: ChatPagination
)
