/*
 * Sealed set of chat header states, carrying the loaded or remaining agent list, the assigned
 * agent, or whether the chat end should animate.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.ui.chat.model.AuthorUi

internal sealed class ChatHeaderState {

    data class AgentsLoaded(
        val agents: List<BeaconAgent>,
    ) : ChatHeaderState()

    data class AgentAssigned(
        val agent: AuthorUi,
    ) : ChatHeaderState()

    data class AgentLeft(
        val agents: List<BeaconAgent>,
    ) : ChatHeaderState()

    data class ChatEnded(
        val shouldAnimate: Boolean,
    ) : ChatHeaderState()

    object Idle : ChatHeaderState()

    /**
     * Prints only the subclass name and hides the carried data.
     */
    override fun toString(): String = javaClass.simpleName
}
