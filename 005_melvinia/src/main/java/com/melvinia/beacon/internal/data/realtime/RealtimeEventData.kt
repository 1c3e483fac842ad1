/*
 * Holds the results of reading realtime events, so a `when` over them can be exhaustive. The data
 * classes carry the chat, event, agent, reason or note flag that each event needs. The objects
 * carry nothing.
 */
package com.melvinia.beacon.internal.data.realtime

import androidx.annotation.Keep
import com.melvinia.beacon.chat.domain.ChatStateManager
import com.melvinia.beacon.internal.data.remote.chat.UserApi

@Keep
internal sealed class RealtimeEventData {

    data class AddMessage(
        val chatId: String,
        val eventId: String
    ) : RealtimeEventData()

    data class UpdateMessage(
        val chatId: String,
        val eventId: String
    ) : RealtimeEventData()

    /**
     * Unlike the `ChatEnded` and `ChatEndedInactive` objects, this carries the chat id and an end
     * reason.
     */
    data class EndChat(
        val chatId: String,
        val reason: ChatStateManager.ChatEndReason
    ) : RealtimeEventData()

    object ChatEnded : RealtimeEventData()

    object ChatEndedInactive : RealtimeEventData()

    object CustomerInactive : RealtimeEventData()

    data class AgentJoined(
        val agent: UserApi
    ) : RealtimeEventData()

    data class AgentLeft(
        val chatId: String
    ) : RealtimeEventData()

    /**
     * `isNote` is carried here and in `AgentTypingStopped`, so consumers can tell note typing from
     * other typing.
     */
    data class AgentTyping(val isNote: Boolean) : RealtimeEventData()

    data class AgentTypingStopped(val isNote: Boolean) : RealtimeEventData()

    /**
     * The payload could not be read, or lacked a field the event needs.
     */
    object ParsingError : RealtimeEventData()

    /**
     * A well-formed event this SDK does not act on.
     */
    object Unsupported : RealtimeEventData()
}
