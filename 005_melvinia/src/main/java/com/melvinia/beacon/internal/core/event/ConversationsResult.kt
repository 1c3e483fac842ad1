/*
 * Models the states of a conversation list load, from idle and loading through a first or further
 * page to an empty or failed outcome.
 */
package com.melvinia.beacon.internal.core.event

import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState

internal sealed class ConversationsResult : ViewState {
    object Idle : ConversationsResult()

    object Loading : ConversationsResult()

    data class Conversations(
        val convos: List<ConversationPreviewApi>,
        val hasMorePages: Boolean
    ) : ConversationsResult()

    data class MoreConversations(
        val convos: List<ConversationPreviewApi>,
        val hasMorePages: Boolean
    ) : ConversationsResult()

    /**
     * Empty and Failed carry no data, so no error detail reaches observers through this type.
     */
    object Empty : ConversationsResult()

    object Failed : ConversationsResult()
}
