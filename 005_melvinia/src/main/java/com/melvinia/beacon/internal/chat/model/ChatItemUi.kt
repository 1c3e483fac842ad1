/*
 * Shared base for chat list items, carrying identity, status, author and same-author grouping
 * flags.
 */
package com.melvinia.beacon.internal.chat.model

internal open class ChatItemUi(
    val id: String,
    val type: ChatEventType,
    val status: ChatEventStatus,
    val author: AuthorUi,
    val isUpdatingATypingMessage: Boolean = false,
    val isPreviousMessageFromSameAuthor: Boolean = false,
    val isNextMessageFromSameAuthor: Boolean = false
) {


    /**
     * Two items match when id, status, author id and the next-same-author flag agree; type and the
     * previous-author flag are ignored.
     */
    fun areContentsTheSame(other: ChatItemUi) =
        id == other.id &&
            status == other.status &&
            author.id == other.author.id &&
            other.isNextMessageFromSameAuthor == isNextMessageFromSameAuthor

    fun isAgentTypingEvent() = type == ChatEventType.isTypingMessage
}
