/*
 * Serializable header state: its type, title texts and agent data, plus two values derived from
 * them.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import com.melvinia.beacon.agent.AgentsUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.AuthorUi
import java.io.Serializable

internal data class ChatHeaderViewState(
    val type: ChatHeaderStateType,
    val title: String = "",
    val subtitle: String = "",
    val agentsSummary: AgentsUi? = null,
    val assignedAgent: AuthorUi? = null
) : Serializable {

    /**
     * Empty when no agent is assigned.
     */
    val assignedAgentName: String
        get() = assignedAgent?.displayName ?: ""

    /**
     * True only when all three hold, e.g. the default empty title with both agent fields set.
     */
    val isInvalid: Boolean
        get() = title.isEmpty() && agentsSummary != null && assignedAgent != null
}
