/*
 * Turns one page of conversation previews into a ConversationsResult. If the datastore reports no
 * user email, it returns Loading without fetching. Otherwise it fetches the page and checks the
 * result's initLoad flag: a first load becomes Empty or Conversations, and a later load becomes
 * MoreConversations.
 */
package com.melvinia.beacon.internal.conversations

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.conversation.results.GetConversationPreviews
import com.melvinia.beacon.internal.core.event.ConversationsResult
import java.io.IOException

internal class ConversationPreviewLoader(
    private val dataStore: BeaconDatastore,
    private val getConversationsUseCase: GetConversationPreviews
) {

    @Throws(IOException::class)
    suspend fun loadPreviews(page: Int = 1): ConversationsResult {
        // With no email the use case is never called, so the caller sees Loading rather than an
        // empty list.
        if (!dataStore.userHasEmail()) {
            return ConversationsResult.Loading
        }

        val result = getConversationsUseCase.fetchPreviews(page)

        // Only a first load can produce Empty; an empty later page still comes back as
        // MoreConversations carrying its hasMorePages flag.
        return if (result.initLoad) {
            buildPreviewState(result.conversations, result.hasMorePages)
        } else {
            ConversationsResult.MoreConversations(result.conversations, result.hasMorePages)
        }
    }

    private fun buildPreviewState(
        list: List<ConversationPreviewApi>,
        hasMorePages: Boolean
    ) = if (list.isEmpty()) {
        ConversationsResult.Empty
    } else {
        ConversationsResult.Conversations(list, hasMorePages)
    }
}
