/*
 * One-off effects the header reducer sends for the view to animate: an assignment, an agent
 * leaving (with whether agents remain), showing or hiding agents, chat end and dismissal.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

internal sealed class ChatHeaderEvent {

    object AgentAssignedEvent : ChatHeaderEvent()

    data class AnimateAgentLeft(val hasAgents: Boolean) : ChatHeaderEvent()

    object ShowAgents : ChatHeaderEvent()

    object HideAgents : ChatHeaderEvent()

    object ChatEndedEvent : ChatHeaderEvent()

    object DismissEvent : ChatHeaderEvent()

    override fun toString(): String {
        return this::class.java.simpleName
    }
}
