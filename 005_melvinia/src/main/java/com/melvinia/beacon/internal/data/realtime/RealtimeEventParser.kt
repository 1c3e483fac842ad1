/*
 * Turns a realtime event name and its JSON payload into a RealtimeEventData value. parse maps the
 * name to an EventType and passes the payload to one private helper, and each helper deserializes
 * with one of three converters fetched once from the ConverterProvider at construction. Helpers
 * return ParsingError when required fields are missing and Unsupported for cases they recognize
 * but do not act on. Any Exception raised along the way is logged and also turned into
 * ParsingError, so parse returns a value instead of throwing one.
 */
package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.chat.domain.ChatStateManager
import com.melvinia.beacon.converter.ConverterProvider
import com.melvinia.beacon.internal.data.remote.chat.UserApi

import timber.log.Timber

internal class RealtimeEventParser(parser: ConverterProvider) {

    /**
     * The wrapper converter serves chat-ended, event-added and message payloads, while the other
     * two serve agent-joined and typing payloads.
     */
    private val realTimeEventParser = parser.getConverter(RealTimeEventApiWrapper::class.java)
    private val userApiParser = parser.getConverter(UserApi::class.java)
    private val realTimeTypingEventParser = parser.getConverter(RealTimeTypingEvent::class.java)

    private fun parseChatEnded(data: String, type: EventType): RealtimeEventData {
        val chatId = parseRealTimeEventForChatId(data)
        // Null and empty chat ids are both rejected, so an EndChat never carries a blank id.
        if (chatId.isNullOrEmpty()) return RealtimeEventData.ParsingError

        // Only CHAT_ENDED_INACTIVE maps to STALE_USER_ACTIVITY; from parse the only other type
        // sent here is CHAT_ENDED, which counts as the agent ending the chat.
        val reason = if (type == EventType.CHAT_ENDED_INACTIVE) {
            ChatStateManager.ChatEndReason.STALE_USER_ACTIVITY
        } else {
            ChatStateManager.ChatEndReason.AGENT_END_CHAT
        }

        return RealtimeEventData.EndChat(chatId, reason)
    }

    private fun parseRealTimeEventForChatId(data: String): String? {
        // Yields null if deserialization returns null or the wrapper lacks data or chatId.
        return realTimeEventParser.deserializeString(data)?.data?.chatId
    }

    private fun parseTypingEvent(data: String, startedTyping: Boolean): RealtimeEventData {
        return realTimeTypingEventParser.deserializeString(data)?.let {
            // A payload without a user is rejected even though only isNote is passed on;
            // startedTyping then picks the started or stopped variant.
            if (it.user != null) {
                if (startedTyping) {
                    RealtimeEventData.AgentTyping(it.isNote)
                } else {
                    RealtimeEventData.AgentTypingStopped(it.isNote)
                }
            } else {
                RealtimeEventData.ParsingError
            }
        } ?: RealtimeEventData.ParsingError
    }

    private fun parseEventAdded(data: String): RealtimeEventData {
        val realtimeEvent = realTimeEventParser.deserializeString(data)
        val actionType = realtimeEvent?.data?.action
        val chatId = realtimeEvent?.data?.chatId

        // Both action and chatId must be present, otherwise ParsingError; any action other than
        // AGENT_DISCONNECTED yields Unsupported.
        if (actionType != null && chatId != null) {
            val action = EventAction.fromActionName(actionType)
            return if (action == EventAction.AGENT_DISCONNECTED) {
                RealtimeEventData.AgentLeft(chatId)
            } else {
                RealtimeEventData.Unsupported
            }
        }

        return RealtimeEventData.ParsingError
    }

    private fun parseAgentJoined(data: String): RealtimeEventData {
        return userApiParser.deserializeString(data)?.let {
            // The whole deserialized user is passed on, but only when it has an id.
            if (it.id != null) {
                RealtimeEventData.AgentJoined(it)
            } else {
                RealtimeEventData.ParsingError
            }
        } ?: RealtimeEventData.ParsingError
    }

    private fun parseMessage(data: String, type: EventType): RealtimeEventData {
        val realTimeEvent = realTimeEventParser.deserializeString(data)?.data

        realTimeEvent?.let {
            // The returns inside let leave parseMessage directly, so the trailing elvis runs only
            // when data itself is null.
            if (it.eventId.isNullOrEmpty() || it.chatId.isNullOrEmpty()) {
                return RealtimeEventData.ParsingError
            }
            // The else branch is never reached from parse, which sends only MESSAGE_ADDED and
            // MESSAGE_UPDATED here.
            return when (type) {
                EventType.MESSAGE_ADDED -> RealtimeEventData.AddMessage(
                    it.chatId,
                    it.eventId
                )
                EventType.MESSAGE_UPDATED -> RealtimeEventData.UpdateMessage(
                    it.chatId,
                    it.eventId
                )
                else -> RealtimeEventData.Unsupported
            }
        } ?: return RealtimeEventData.ParsingError
    }

    fun parse(eventName: String, data: String): RealtimeEventData {
        // The try also covers the name lookup, so an exception from fromEventName ends as
        // ParsingError just like a malformed payload.
        try {
            val type = EventType.fromEventName(eventName)
            return when (type) {
                EventType.MESSAGE_ADDED,
                EventType.MESSAGE_UPDATED -> parseMessage(data, type)
                EventType.AGENT_JOINED -> {
                    parseAgentJoined(data)
                }
                EventType.CHAT_ENDED,
                EventType.CHAT_ENDED_INACTIVE -> parseChatEnded(data, type)
                EventType.EVENT_ADDED -> {
                    parseEventAdded(data)
                }
                // The payload is not read for this type.
                EventType.CUSTOMER_INACTIVE -> RealtimeEventData.CustomerInactive
                EventType.USER_TYPING -> parseTypingEvent(data, startedTyping = true)
                EventType.USER_STOPPED_TYPING -> parseTypingEvent(data, startedTyping = false)
                else -> RealtimeEventData.Unsupported
            }
        } catch (e: Exception) {
            Timber.w("Error parsing the JSON from realtime event ${e.message}")
            return RealtimeEventData.ParsingError
        }
    }
}
