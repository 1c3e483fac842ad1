/*
 * Outcome of loading conversation threads: the threads plus a flag saying more can be fetched, or
 * the thrown error. Both cases print short Success/Error labels from toString.
 */
package com.melvinia.beacon.conversation.results

import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi

internal sealed class ConversationThreadsResult {

    data class ConversationThreadsSuccess(
        val threads: ConversationThreadsApi,
        val hasMore: Boolean
    ) : ConversationThreadsResult() {
        override fun toString(): String = "Success(threads=$threads, hasMore=$hasMore)"
    }

    data class ConversationThreadsError(
        val throwable: Throwable
    ) : ConversationThreadsResult() {
        override fun toString(): String = "Error(throwable=$throwable)"
    }
}
