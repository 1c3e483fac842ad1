/*
 * Fetches one page of conversation previews, drops those without threads, and reports paging
 * state; exceptions from the repository propagate to the caller.
 */
package com.melvinia.beacon.conversation.results

import com.melvinia.beacon.api.BeaconApi
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import java.io.IOException

internal class GetConversationPreviews(
    private val repository: BeaconApi
) {

    companion object

    private fun filterPreviewsWithThreads(
        previews: List<ConversationPreviewApi>
    ): List<ConversationPreviewApi> {
        // Example: previews with thread counts 0, 3 and 1 leave only the last two.
        return previews.filter { it.threadCount > 0 }
    }

    @Throws(IOException::class)
    suspend fun fetchPreviews(page: Int): ConversationsResult {
        val api = repository.getConversations(page)
        val previews = filterPreviewsWithThreads(api.items)
        val hasMore = api.paging.hasMore
        // Only page 1 counts as the initial load.
        val initialLoad = page == 1
        return ConversationsResult(previews, hasMore, initialLoad)
    }
}
