/*
 * Outcome of loading one conversation: the conversation plus whether a draft exists, or the thrown
 * error. Both cases print short Success/Error labels from toString.
 */
package com.melvinia.beacon.conversation.results

import com.melvinia.beacon.internal.domain.model.ConversationApi

internal sealed class ConversationResult {
    data class ConversationSuccess(
        val conversation: ConversationApi,
        val hasDraft: Boolean
    ) : ConversationResult() {
        override fun toString(): String = "Success(conversation=$conversation, hasDraft=$hasDraft)"
    }

    data class ConversationError(
        val throwable: Throwable
    ) : ConversationResult() {
        override fun toString(): String = "Error(throwable=$throwable)"
    }
}
