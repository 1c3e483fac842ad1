package com.melvinia.beacon.internal.presentation.ui.conversation

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import java.io.File

/**
 * Retry and Dismiss hold no data and are single instances; the data classes compare by their one
 * field.
 */
internal sealed class ConversationEvent : ViewEvent {
    object Retry : ConversationEvent()
    object Dismiss : ConversationEvent()
    data class DownloadingThreadAttachment(
        val fileName: String
    ) : ConversationEvent()

    data class ShowDownloadedFile(
        val downloadedFile: File
    ) : ConversationEvent()

    data class DownloadAttachmentError(
        val fileName: String
    ) : ConversationEvent()

    data class OpenArticle(
        val articleId: String
    ) : ConversationEvent()
}
