/*
 * Holds one immutable snapshot of the chat screen, built from the latest update event plus lists,
 * flags and an optional end reason. Whether the chat has ended is derived from that reason rather
 * than stored separately. EMPTY supplies the starting snapshot.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.mvi.base.ErrorState
import com.melvinia.beacon.internal.presentation.ui.chat.model.AuthorUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventUi

/**
 * Every field but chatViewStateUpdate has a default, so a state can be built from the update event
 * alone, as EMPTY does.
 */
internal data class ChatViewState(
    val chatViewStateUpdate: ChatEvent,
    val events: List<ChatEventUi> = listOf(),
    val agents: List<BeaconAgent> = listOf(),
    val assignedAgent: AuthorUi? = null,
    val enableAttachments: Boolean = false,
    val isCreatingChat: Boolean = false,
    val emailRequired: Boolean = false,
    val isRatingChat: Boolean = false,
    val chatEndedReason: ChatEndedReason? = null,
    val composerVisible: Boolean = true,
    val chatEndedFromNotification: Boolean = false
) {
    /**
     * Computed once at construction from chatEndedReason. As a body property it is left out of
     * equals, hashCode and copy's parameters, but copy recomputes it from the new reason.
     */
    val isChatEnded: Boolean = chatEndedReason != null

    /**
     * Each subclass describes one way the chat can end; any non-null value makes isChatEnded true.
     */
    sealed class ChatEndedReason {
        data class UserClosedChatNotInProgress(val fromBack: Boolean) : ChatEndedReason()
        object EndedByAgent : ChatEndedReason()
        object EndedByUser : ChatEndedReason()
        data class Default(
            val showEmailTranscriptMessage: Boolean,
            val showViewConversationButton: Boolean
        ) : ChatEndedReason()

        /**
         * Also an ErrorState, so this reason can go through the same path as other error states.
         * It is shown by the screen, never rethrown, so it is not ready.
         */
        data class UnrecoverableError(val exception: Throwable) : ChatEndedReason(),
            ErrorState {
            override fun getError(): Throwable = exception

            override fun isReady(): Boolean = false
        }
    }

    companion object {
        /**
         * Starting state: ChatEvent.INITIAL with every other field at its default, so no events,
         * no agents, no end reason and a visible composer.
         */
        val EMPTY = ChatViewState(
            chatViewStateUpdate = ChatEvent.INITIAL
        )
    }
}
