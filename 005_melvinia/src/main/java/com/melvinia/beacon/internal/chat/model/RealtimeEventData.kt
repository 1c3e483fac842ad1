/*
 * Lists the realtime events as a closed set, so a when over them can cover every case without an
 * else branch; message events carry only an id.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.core.chat.model.ChatEndReasons

sealed class RealtimeEventData {

    data class AddMessage(val id: String) : RealtimeEventData()
    data class UpdateMessage(val id: String) : RealtimeEventData()
    data class AgentJoined(val agent: UserApi) : RealtimeEventData()
    object AgentLeft : RealtimeEventData()
    object InactivityCustomer : RealtimeEventData()
    data class EndChat(val chatId: String, val reason: ChatEndReasons.ChatEndReason) :
        RealtimeEventData()

    /**
     * The flag separates note typing from message typing.
     */
    data class AgentTyping(val isNote: Boolean) : RealtimeEventData()
    data class AgentTypingStopped(val isNote: Boolean) : RealtimeEventData()

    /**
     * Stands for any event outside the cases above.
     */
    object Unsupported : RealtimeEventData()
}
