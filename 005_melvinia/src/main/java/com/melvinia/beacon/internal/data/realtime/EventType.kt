/*
 * Gives each realtime event its wire name. `toString` returns that name, and `fromEventName`
 * compares an incoming string against each constant's `toString`, so an unknown string yields
 * `Unsupported`. So does the empty string, since `Unsupported` is not among the matched branches.
 */
package com.melvinia.beacon.internal.data.realtime

import androidx.annotation.Keep

@Keep
internal enum class EventType(val eventName: String) {
    EVENT_ADDED("event-added"),
    MESSAGE_ADDED("message-added"),
    MESSAGE_UPDATED("message-updated"),
    CHAT_ENDED("chat-ended"),
    CHAT_ENDED_INACTIVE("chat-ended-inactive"),
    AGENT_JOINED("client-agent-joined-chat"),
    AGENT_LEFT("client-agent-left-chat"),
    USER_TYPING("client-user-typing"),
    USER_STOPPED_TYPING("client-user-typing-stopped"),
    CUSTOMER_INACTIVE("customer-inactive"),
    Unsupported("");

    /**
     * `fromEventName` matches on this value, so changing `toString` changes which strings parse.
     */
    override fun toString() = eventName

    companion object {

        // Unknown event names map to Unsupported
        fun fromEventName(eventName: String) = when (eventName) {
            // Matching is exact: "client-user-typing-stopped" reaches `USER_STOPPED_TYPING`, never
            // `USER_TYPING`.
            MESSAGE_ADDED.toString() -> MESSAGE_ADDED
            MESSAGE_UPDATED.toString() -> MESSAGE_UPDATED
            CHAT_ENDED.toString() -> CHAT_ENDED
            CHAT_ENDED_INACTIVE.toString() -> CHAT_ENDED_INACTIVE
            AGENT_JOINED.toString() -> AGENT_JOINED
            AGENT_LEFT.toString() -> AGENT_LEFT
            EVENT_ADDED.toString() -> EVENT_ADDED
            USER_TYPING.toString() -> USER_TYPING
            USER_STOPPED_TYPING.toString() -> USER_STOPPED_TYPING
            CUSTOMER_INACTIVE.toString() -> CUSTOMER_INACTIVE

            else -> Unsupported
        }
    }
}
