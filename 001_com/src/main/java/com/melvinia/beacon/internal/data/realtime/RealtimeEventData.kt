/*
 * Models decoded realtime events as a sealed hierarchy, one subclass per outcome, so consumers can
 * handle every case exhaustively.
 */
package com.melvinia.beacon.internal.data.realtime

import androidx.annotation.Keep
import com.melvinia.beacon.chat.domain.ChatStateManager.ChatEndReason
import com.melvinia.beacon.internal.data.remote.chat.UserApi

@Keep
internal sealed class RealtimeEventData {

    data class AddMessage(val chatId: String, val eventId: String) : RealtimeEventData()

    data class UpdateMessage(val chatId: String, val eventId: String) : RealtimeEventData()

    data class EndChat(val chatId: String, val reason: ChatEndReason) : RealtimeEventData()

    /**
     * Unlike the other events, this carries a full user object rather than only a chat id.
     */
    data class AgentJoined(val agent: UserApi) : RealtimeEventData()

    data class AgentLeft(val chatId: String) : RealtimeEventData()

    data class AgentTyping(val isNote: Boolean) : RealtimeEventData()

    data class AgentTypingStopped(val isNote: Boolean) : RealtimeEventData()

    /**
     * The payload-free cases are singleton objects, so they can be compared by identity.
     */
    object Cleared : RealtimeEventData()

    object Empty : RealtimeEventData()

    object Unknown : RealtimeEventData()
}
