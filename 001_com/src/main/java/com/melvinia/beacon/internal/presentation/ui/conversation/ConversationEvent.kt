package com.melvinia.beacon.internal.presentation.ui.conversation

import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyEvent
import java.io.File

/**
 * ShowLoadingMore and HideLoadingMore hold no data and are single instances; the data classes
 * compare by their one field.
 */
internal sealed class ConversationEvent : LegacyEvent {
    object ShowLoadingMore : ConversationEvent()
    object HideLoadingMore : ConversationEvent()
    data class ShowMessage(
        val value: String
    ) : ConversationEvent()

    data class OpenAttachment(
        val value: File
    ) : ConversationEvent()

    data class ShowErrorMessage(
        val value: String
    ) : ConversationEvent()

    data class OpenArticle(
        val value: String
    ) : ConversationEvent()
}
