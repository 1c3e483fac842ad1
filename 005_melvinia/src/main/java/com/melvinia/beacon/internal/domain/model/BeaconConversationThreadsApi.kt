/*
 * Pairs one page of conversation threads with the paging data returned alongside them.
 */
package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.internal.core.model.PagingApi

internal data class BeaconConversationThreadsApi(
    val items: List<BeaconConversationThread>,
    val paging: PagingApi
)
