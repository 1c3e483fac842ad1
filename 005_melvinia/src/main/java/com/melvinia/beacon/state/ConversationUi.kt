/*
 * Groups a conversation's subject, thread info, list items, draft and paging flags, and linked
 * article ids for the UI; unlike the message model, it is not parcelable.
 */
package com.melvinia.beacon.state

import com.melvinia.beacon.internal.domain.model.ThreadInfo
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationItem

internal data class ConversationUi(
    val subject: String,
    val threadInfo: ThreadInfo,
    val threads: List<ConversationItem>,
    val hasDraft: Boolean,
    val hasMoreThreads: Boolean,
    val linkedArticleIds: Map<String, String>
)
