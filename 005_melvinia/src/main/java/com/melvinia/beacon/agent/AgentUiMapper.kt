/*
 * Converts domain agents and conversation participants into AgentUi display models, and a list of
 * agents into an AgentsUi in the same order.
 */
package com.melvinia.beacon.agent

import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.ConversationParticipant

internal fun List<BeaconAgent>.toAgentsUi(): AgentsUi {
    return AgentsUi(this.map { it.toAgentUi() })
}

internal fun BeaconAgent.toAgentUi(): AgentUi {
    // A null agent name becomes an empty string, while initials and image pass through unchanged.
    return AgentUi(
        name = name ?: "",
        initials = initials,
        image = image
    )
}

internal fun ConversationParticipant.toAgentUi(): AgentUi {
    return AgentUi(
        name = name,
        initials = initials,
        image = image
    )
}
