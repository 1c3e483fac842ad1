/*
 * Posts a message to a conversation through the repository and reports the outcome as a
 * UseCaseResult instead of throwing.
 */
package com.melvinia.beacon.conversation.results

import com.melvinia.beacon.api.BeaconApi

internal class ConversationStateUpdate(private val repository: BeaconApi) {

    @Suppress("TooGenericExceptionCaught")
    suspend fun updateConversation(
        conversationId: String,
        message: String
    ): UseCaseResult {
        return try {
            repository.postMessage(conversationId, message)
            UseCaseResult.Done
        } catch (e: Exception) {
            // Any Exception from the post is returned as Error with it attached.
            UseCaseResult.Error(e)
        }
    }
}
