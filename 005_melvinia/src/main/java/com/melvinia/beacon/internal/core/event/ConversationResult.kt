/*
 * Models the internal results a conversation view receives: a whole conversation, another batch of
 * thread items, or an error.
 */
package com.melvinia.beacon.internal.core.event

import com.melvinia.beacon.state.ConversationUi
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationItem

internal sealed class ConversationResult : ViewState {

    data class Conversation(
        val conversation: ConversationUi
    ) : ConversationResult()

    data class MoreThreads(
        val threads: List<ConversationItem>,
        val hasMoreThreads: Boolean
    ) : ConversationResult()

    /**
     * Extends ViewState.ViewStateError rather than ConversationResult, so a when over
     * ConversationResult does not cover it.
     */
    class ConversationError(error: Throwable) :
        ViewState.ViewStateError(error)
}
