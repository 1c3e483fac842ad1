package com.melvinia.beacon.internal.presentation.ui.chat.header

import u0.Agent

internal sealed class ChatHeaderState {

    data class AgentsLoaded(
        val agents: List<Agent>,
    ) : ChatHeaderState()

    data class AgentAssigned(
        val agent: Agent,
    ) : ChatHeaderState()

    data class AgentLeft(
        val agents: List<Agent>,
    ) : ChatHeaderState()

    data class ChatEnded(
        val shouldAnimate: Boolean,
    ) : ChatHeaderState()

    object Idle : ChatHeaderState()

    /**
     * Logs show only the variant name, so agent lists and the animate flag are left out.
     */
    override fun toString(): String = javaClass.simpleName
}
