/*
 * Pairs one page of conversation threads with the paging data that comes with them.
 */
package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.internal.core.model.BeaconPaging

internal data class BeaconConversationThreadsApi(
    val items: List<BeaconConversationThread>,
    val paging: BeaconPaging
)
