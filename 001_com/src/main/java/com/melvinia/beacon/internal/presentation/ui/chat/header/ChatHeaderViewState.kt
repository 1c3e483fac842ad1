/*
 * Serializable chat header state: a stage plus title, subtitle, agent list and assigned agent,
 * with empty or null defaults.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import com.melvinia.beacon.form.model.AgentAvatarListAdapter
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatAgent
import java.io.Serializable

internal data class ChatHeaderViewState(
    val chatHeaderViewStateUpdate: ChatHeaderStage,
    val title: String = "",
    val subtitle1: String = "",
    val agents: AgentAvatarListAdapter? = null,
    val assignedAgent: ChatAgent? = null
) : Serializable {

    fun getAssignedAgentName(): String = assignedAgent?.name.orEmpty()

    fun isTitleEmptyWithAgents(): Boolean {
        // True only with an empty title and both agents and assignedAgent set. An empty title with
        // agents but no assigned agent gives false.
        return title.isEmpty() && agents != null && assignedAgent != null
    }
}
