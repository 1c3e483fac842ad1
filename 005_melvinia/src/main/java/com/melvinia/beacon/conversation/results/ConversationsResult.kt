/*
 * One page of conversation previews, flagging further pages and the initial load.
 */
package com.melvinia.beacon.conversation.results

import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi

internal data class ConversationsResult(
    val conversations: List<ConversationPreviewApi>,
    val hasMorePages: Boolean,
    val initLoad: Boolean
)
