/*
 * Holds one displayable chat event, forwarding id, type, status, author and grouping flags to
 * ChatItemUi.
 */
package com.melvinia.beacon.internal.chat.model

/**
 * The body, createdAt and isPreviousMessageLineItem values stay only here, so
 * ChatItemUi.areContentsTheSame never compares them.
 */
internal data class ChatEventUi(
    val eventId: String,
    val eventType: ChatEventType,
    val eventStatus: ChatEventStatus,
    val body: String,
    val createdAt: String,
    val eventIsPreviousMessageFromSameAuthor: Boolean = false,
    val eventIsNextMessageFromSameAuthor: Boolean = false,
    val isPreviousMessageLineItem: Boolean = false,
    val eventAuthor: AuthorUi,
    val eventIsUpdatingATypingMessage: Boolean = false
) : ChatItemUi(
    eventId,
    eventType,
    eventStatus,
    eventAuthor,
    eventIsUpdatingATypingMessage,
    eventIsPreviousMessageFromSameAuthor,
    eventIsNextMessageFromSameAuthor
)
