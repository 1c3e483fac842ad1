/*
 * Enumerates chat lifecycle events, from the initial state and messages through agent assignment,
 * ending and rating.
 */
package com.melvinia.beacon.internal.presentation.ui.chat;

public enum ChatEvent {
    INITIAL,
    MESSAGE,
    CHAT_CREATION_UPDATE,
    AGENTS_LOADED,
    MISSING_EMAIL,
    ON_REMOTE,
    AWAITING_AGENT,
    AGENT_LEFT,
    AGENT_ASSIGNED,
    ENDED,
    RATE_CHAT;

    ChatEvent() {}
}
