/*
 * Base model for one chat event on screen; subclasses pass their own fields up to it and may widen
 * isSameContentAs.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.model

import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import java.io.Serializable

open class ChatEventUi(
    val id: String,
    val type: ChatEventType,
    val status: ChatEventStatus,
    val author: AuthorUi,
    val isUpdatingTypingMessage: Boolean = false,
    val isPreviousFromSameAuthor: Boolean = false,
    val isNextFromSameAuthor: Boolean = false
) : Serializable {
    val isTypingMessage: Boolean
        get() = type == ChatEventType.isTypingMessage

    open fun isSameContentAs(other: ChatEventUi): Boolean {
        // Ignores type, isUpdatingTypingMessage and isPreviousFromSameAuthor, so two events that
        // differ only there count as the same content.
        return id == other.id &&
                status == other.status &&
                author.id == other.author.id &&
                other.isNextFromSameAuthor == isNextFromSameAuthor
    }
}
