/*
 * Chat view states: idle, hidden, an ask carrying agent and history flags, an answer with either
 * article suggestions or a search result, and focused states that pair an ask with one answer
 * under a focus mode.
 */
package com.melvinia.beacon.internal.core.event

import com.melvinia.beacon.agent.AgentsUi
import com.melvinia.beacon.state.SearchState
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.model.FocusMode

internal sealed class ChatState : ViewState {
    object Idle : ChatState()
    object Hidden : ChatState()

    sealed class Answer : ChatState() {
        data class WithSuggestions(val suggestions: List<ArticleUI>) : Answer()
        data class WithSearch(val searchResult: SearchState) : Answer()
    }

    data class Ask(
        val hasPreviousMessages: Boolean,
        val chatAgentsAvailable: Boolean,
        val agents: AgentsUi
    ) : ChatState()

    /**
     * Each focused variant pairs a full Ask with the matching Answer subtype, so suggestions and
     * search results are never mixed within one state.
     */
    sealed class FocusedState : ChatState() {
        data class WithSuggestions(
            val ask: Ask,
            val answer: Answer.WithSuggestions,
            val focusMode: FocusMode
        ) : FocusedState()

        data class WithSearch(
            val ask: Ask,
            val answer: Answer.WithSearch,
            val focusMode: FocusMode
        ) : FocusedState()
    }
}
