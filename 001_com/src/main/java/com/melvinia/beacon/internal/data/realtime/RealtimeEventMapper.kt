/*
 * Turns a realtime event name plus its JSON payload into a single RealtimeEventData value. map
 * picks a handler by EventType, and each private event helper decodes the payload with one of
 * three adapters built once from the ApiConfig in the constructor. Each helper returns Cleared
 * when a field it needs is missing. Any exception anywhere on that path is caught in map, logged
 * and turned into Cleared, so callers never receive a parse error. Unmatched event types give
 * Unknown, and CUSTOMER_INACTIVE gives Empty without reading the payload.
 */
package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.common.json.ApiConfig
import com.melvinia.beacon.chat.domain.ChatStateManager.ChatEndReason
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AddMessage
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AgentJoined
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AgentLeft
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AgentTyping
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AgentTypingStopped
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.Cleared
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.Empty
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.EndChat
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.Unknown
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.UpdateMessage
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import timber.log.Timber

/**
 * Responsible for converting the JSON payload from realtime events to readable objects, for easier manipulation.
 */
internal class RealtimeEventMapper(
    parser: ApiConfig
) {
    /**
     * Shared by chatIdFromEvent, chatActionEvent and messageEvent; each of them parses the raw
     * string again rather than reusing a decoded wrapper.
     */
    private val wrapperAdapter = parser.adapter(RealTimeEventApiWrapper::class.java)
    private val userAdapter = parser.adapter(UserApi::class.java)
    private val typingAdapter = parser.adapter(RealTimeTypingEvent::class.java)

    private fun chatEndedEvent(data: String, type: EventType): RealtimeEventData {
        val chatId = chatIdFromEvent(data)
        // CHAT_ENDED_INACTIVE maps to STALE_USER_ACTIVITY, and any other type reaching here (from
        // map, only CHAT_ENDED) maps to AGENT_END_CHAT. The reason is worked out before the chat
        // id check and is dropped when the result is Cleared.
        val reason = if (type == EventType.CHAT_ENDED_INACTIVE) {
            ChatEndReason.STALE_USER_ACTIVITY
        } else {
            ChatEndReason.AGENT_END_CHAT
        }
        // Both null and empty ids give Cleared, so a payload whose chatId is "" never produces
        // EndChat.
        return if (chatId.isNullOrEmpty()) {
            Cleared
        } else {
            EndChat(chatId, reason)
        }
    }

    private fun chatIdFromEvent(data: String): String? {
        // Malformed JSON makes fromJson throw; the exception is not caught here but in map, which
        // returns Cleared.
        val wrapper = wrapperAdapter.fromJson(data)
        return wrapper?.data?.chatId
    }

    private fun typingEvent(data: String, started: Boolean): RealtimeEventData {
        val event = typingAdapter.fromJson(data)
        // The typing event must name a user. Its isNote value is passed through unchanged, and
        // started only chooses between the start and stop variants.
        return if (event?.user != null) {
            if (started) {
                AgentTyping(event.isNote)
            } else {
                AgentTypingStopped(event.isNote)
            }
        } else {
            Cleared
        }
    }

    /**
     * Only the AGENT_DISCONNECTED action produces an event, and any other action is Unknown. If
     * either the action or the chat id is missing, the result is Cleared.
     */
    private fun chatActionEvent(data: String): RealtimeEventData {
        val wrapper = wrapperAdapter.fromJson(data)
        val action = wrapper?.data?.action
        val chatId = wrapper?.data?.chatId

        // Only null is checked here, unlike messageEvent and chatEndedEvent, so an
        // AGENT_DISCONNECTED action with an empty chat id still yields AgentLeft("").
        return if (action != null && chatId != null) {
            val fromName = EventAction.fromActionName(action)
            if (fromName == EventAction.AGENT_DISCONNECTED) {
                AgentLeft(chatId)
            } else {
                Unknown
            }
        } else {
            Cleared
        }
    }

    private fun userEvent(data: String): RealtimeEventData {
        val api = userAdapter.fromJson(data)
        // Only a non-null id is required, and the whole decoded UserApi is carried in AgentJoined.
        return if (api?.id != null) {
            AgentJoined(api)
        } else {
            Cleared
        }
    }

    private fun messageEvent(data: String, type: EventType): RealtimeEventData {
        val eventData = wrapperAdapter.fromJson(data)?.data
        val eventId = eventData?.eventId
        val chatId = eventData?.chatId

        // Both ids must be non-empty; for example an eventId of "" with a valid chatId gives
        // Cleared. From map this helper is only called with the two message types, so the Unknown
        // branch below is not reached from there.
        return if (eventId.isNullOrEmpty() || chatId.isNullOrEmpty()) {
            Cleared
        } else {
            when (type) {
                EventType.MESSAGE_ADDED -> AddMessage(chatId, eventId)
                EventType.MESSAGE_UPDATED -> UpdateMessage(chatId, eventId)
                else -> Unknown
            }
        }
    }

    fun map(eventName: String, data: String): RealtimeEventData {
        return try {
            // Resolving the type happens inside the try, so a failure here also ends in Cleared.
            val type = EventType.fromEventName(eventName)
            when (type) {
                EventType.MESSAGE_ADDED, EventType.MESSAGE_UPDATED -> messageEvent(data, type)
                EventType.AGENT_JOINED -> userEvent(data)
                EventType.CHAT_ENDED, EventType.CHAT_ENDED_INACTIVE -> chatEndedEvent(data, type)
                EventType.EVENT_ADDED -> chatActionEvent(data)
                EventType.CUSTOMER_INACTIVE -> Empty
                EventType.USER_TYPING -> typingEvent(data, true)
                EventType.USER_STOPPED_TYPING -> typingEvent(data, false)
                else -> Unknown
            }
        } catch (e: Exception) {
            // The event name is not logged, only the exception message.
            Timber.w("Error parsing the JSON from realtime event " + e.message)
            Cleared
        }
    }
}
