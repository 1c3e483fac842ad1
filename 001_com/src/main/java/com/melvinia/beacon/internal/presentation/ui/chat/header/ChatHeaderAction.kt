/*
 * Lists the inputs the chat header's reducer accepts: a new agent list, an agent assignment, an
 * agent leaving, the chat ending and a back press.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatAgent

internal sealed class ChatHeaderAction {

    data class AgentsLoaded(val agents: List<BeaconAgent>) : ChatHeaderAction()

    data class AgentAssigned(val agent: ChatAgent) : ChatHeaderAction()

    data class AgentLeft(val agents: List<BeaconAgent>) : ChatHeaderAction()

    object EndChat : ChatHeaderAction()

    object BackPressed : ChatHeaderAction()

    /**
     * Data subclasses generate their own toString, so this simple name is what the EndChat and
     * BackPressed objects print.
     */
    override fun toString(): String {
        return this::class.java.simpleName
    }
}
