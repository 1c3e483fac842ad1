/*
 * Maps each chat header layout id from the UI resources to a named header state, with UNKNOWN as
 * the fallback for any id that has no match.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import com.melvinia.beacon.ui.R

internal enum class ChatHeaderDisplayState(val resourceId: Int) {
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
        fun fromStateId(stateId: Int): ChatHeaderDisplayState {
            // The search runs over the constants in declaration order and returns the first match,
            // so an id of -1 also resolves to UNKNOWN.
            return values().firstOrNull { it.resourceId == stateId } ?: UNKNOWN
        }
    }
}
