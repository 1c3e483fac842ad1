/*
 * The agent changes the chat header can receive: two payload-free signals and three carrying an
 * agent list or an assigned author.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.ui.chat.model.AuthorUi

internal sealed class HeaderAgentUpdate {
    /**
     * Prints the class name only, so AgentsLoaded logs without its list.
     */
    override fun toString(): String = javaClass.simpleName
    object AgentsHidden : HeaderAgentUpdate()
    object AgentsCleared : HeaderAgentUpdate()
    data class AgentsLoaded(val agents: List<BeaconAgent>) : HeaderAgentUpdate()
    data class AgentLeft(val agents: List<BeaconAgent>) : HeaderAgentUpdate()
    data class AgentAssigned(val agent: AuthorUi) : HeaderAgentUpdate()
}
