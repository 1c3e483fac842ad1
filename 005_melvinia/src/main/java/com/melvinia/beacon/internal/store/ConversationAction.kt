package com.melvinia.beacon.internal.store

internal sealed class ConversationAction : BeaconAction() {
    /**
     * Requests one conversation by its conversationId.
     */
    data class GetConversation(val conversationId: String) : ConversationAction()
}
