/*
 * Pairs each chat header state with a view resource id and converts such an id back to its state.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import com.melvinia.beacon.ui.R

internal enum class ChatHeaderState(val resourceId: Int) {
    /**
     * Holds -1 rather than a resource id; fromResourceId returns this entry for any id not listed,
     * and also for -1 itself.
     */
    UNKNOWN(-1),
    ENTRY_POINT(R.id.hs_beacon_chat_header_cs_initial),
    ENTRY_POINT_COLLAPSED(R.id.hs_beacon_chat_header_cs_initial_collapsed),
    NO_AGENTS_EXPANDED(R.id.hs_beacon_chat_header_cs_no_agents_expanded),
    NO_AGENTS_COLLAPSED(R.id.hs_beacon_chat_header_cs_no_agents_collapsed),
    AGENTS_EXPANDED(R.id.hs_beacon_chat_header_cs_agents_expanded),
    AGENTS_COLLAPSED(R.id.hs_beacon_chat_header_cs_agents_collapsed),
    ASSIGNED_AGENT_EXPANDED(R.id.hs_beacon_chat_header_cs_agent_assigned_expanded),
    ASSIGNED_AGENT_COLLAPSED(R.id.hs_beacon_chat_header_cs_agent_assigned_collapsed),
    CHAT_ENDED(R.id.hs_beacon_chat_header_cs_chat_ended);

    companion object {
        /**
         * Scans the entries in declaration order, so if two entries shared an id the earlier one
         * would win. An unmatched id, for example 0, yields UNKNOWN instead of null.
         */
        fun fromResourceId(resourceId: Int) =
            values().firstOrNull { it.resourceId == resourceId } ?: UNKNOWN
    }
}
