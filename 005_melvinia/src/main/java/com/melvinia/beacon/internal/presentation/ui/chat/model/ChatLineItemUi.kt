/*
 * Models a line-item chat event: a text body and creation time on top of the base event fields,
 * which it fills by passing its own event-prefixed parameters to the ChatEventUi constructor. It
 * does not override isSameContentAs, so a change only to body, createdAt or
 * isPreviousMessageLineItem is not seen by that check.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.model

import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

data class ChatLineItemUi(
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
) : ChatEventUi(
    id = eventId,
    type = eventType,
    status = eventStatus,
    author = eventAuthor,
    isUpdatingTypingMessage = eventIsUpdatingATypingMessage,
    isPreviousFromSameAuthor = eventIsPreviousMessageFromSameAuthor,
    isNextFromSameAuthor = eventIsNextMessageFromSameAuthor
) {
    override fun toString(): String {
        // Labels itself ChatEventUi and reads the base-class properties, which hold the same
        // values as the matching constructor parameters.
        return "ChatEventUi(eventId=$id, eventType=$type, eventStatus=$status, body=$body, createdAt=$createdAt, " +
                "eventIsPreviousMessageFromSameAuthor=$isPreviousFromSameAuthor, " +
                "eventIsNextMessageFromSameAuthor=$isNextFromSameAuthor, " +
                "isPreviousMessageLineItem=$isPreviousMessageLineItem, " +
                "eventAuthor=$author, " +
                "eventIsUpdatingATypingMessage=$isUpdatingTypingMessage)"
    }
}
