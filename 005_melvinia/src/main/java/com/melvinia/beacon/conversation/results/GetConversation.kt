/*
 * Loads one conversation from the repository and pairs it with whether a local draft exists for
 * it, turning any exception into an error result.
 */
package com.melvinia.beacon.conversation.results

import com.melvinia.beacon.cache.DraftStore
import com.melvinia.beacon.api.BeaconApi

internal class GetConversation(
    private val repository: BeaconApi,
    private val draftsProvider: DraftStore
) {

    @Suppress("TooGenericExceptionCaught")
    suspend fun fetchConversation(
        conversationId: String
    ): ConversationResult {
        return try {
            val api = repository.getConversation(conversationId)
            // The draft check runs only after the fetch succeeds, and a failure here also yields
            // ConversationError.
            val hasDraft = draftsProvider.hasDraft(conversationId)
            ConversationResult.ConversationSuccess(
                conversation = api,
                hasDraft = hasDraft
            )
        } catch (e: Exception) {
            ConversationResult.ConversationError(e)
        }
    }
}
