/*
 * Enumerates internal view actions about conversations: refresh, item insertion, thread paging,
 * loading, attachment download, read marking and link clicks.
 */
package com.melvinia.beacon.internal.core.event

import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction

internal sealed class ConversationAction : ViewAction {
    /**
     * Refresh and ItemsInserted carry no data, so each is a singleton and equality is identity.
     */
    object Refresh : ConversationAction()
    object ItemsInserted : ConversationAction()
    /**
     * The page is a plain Int, and no range is enforced here.
     */
    data class GetMoreConversationThreads(val conversationId: String, val page: Int) : ConversationAction()
    data class GetConversation(val conversationId: String) : ConversationAction()
    data class DownloadThreadAttachment(val conversationId: String, val attachment: BeaconAttachment) : ConversationAction()
    data class ThreadRead(val threadId: String) : ConversationAction()
    data class LinkClicked(
        val url: String,
        val linkedArticleUrls: Map<String, String>
    ) : ConversationAction()
}
