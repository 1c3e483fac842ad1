/*
 * Sealed hierarchy of conversation view states: three singleton objects without data and one data
 * case, so a when over them can be exhaustive.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.model.BeaconConversationPreview

sealed class ConversationsViewState : BeaconViewState() {
    object AskForEmail : ConversationsViewState()
    object MissingEmail : ConversationsViewState()
    object InvalidEmail : ConversationsViewState()
    data class Conversations(
        val articles: List<BeaconConversationPreview>,
        val docsEnabled: Boolean,
    ) : ConversationsViewState()
}
