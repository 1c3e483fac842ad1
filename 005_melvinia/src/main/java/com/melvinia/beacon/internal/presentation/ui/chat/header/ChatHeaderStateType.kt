package com.melvinia.beacon.internal.presentation.ui.chat.header

/**
 * What the chat header shows: nothing yet, the available agents, the agents after the assigned
 * one left, the assigned agent, or the ended chat.
 */
internal enum class ChatHeaderStateType {
    INITIAL,
    AGENTS,
    AGENT_LEFT,
    AGENT_ASSIGNED,
    ENDED
}
