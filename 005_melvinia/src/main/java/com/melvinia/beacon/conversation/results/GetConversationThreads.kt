/*
 * Fetches one page of a conversation's threads and wraps the response, with its hasMore flag, in a
 * success or error result.
 */
package com.melvinia.beacon.conversation.results

import com.melvinia.beacon.api.BeaconApi

internal class GetConversationThreads(
    private val repository: BeaconApi
) {

    @Suppress("TooGenericExceptionCaught")
    suspend fun fetchThreads(
        conversationId: String,
        page: Int
    ): ConversationThreadsResult {
        return try {
            val api = repository.getConversationThreads(conversationId, page)
            ConversationThreadsResult.ConversationThreadsSuccess(
                threads = api,
                hasMore = api.paging.hasMore
            )
        } catch (e: Exception) {
            // Any Exception from the fetch is returned, not thrown.
            ConversationThreadsResult.ConversationThreadsError(e)
        }
    }
}
