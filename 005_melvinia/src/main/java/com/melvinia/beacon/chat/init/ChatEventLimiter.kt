package com.melvinia.beacon.chat.init

import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatMediaUi

/**
 * Decides whether a list of chat events has reached the event limit.
 */
internal class ChatEventLimiter {
    /**
     * Counts the [ChatMediaUi] events that are RECEIVED or SENT and not from unfurling.
     */
    private fun countLimitedEvents(chatEvents: List<ChatEventUi>): Int {
        // && binds tighter than ||, so an event is dropped if its status is neither RECEIVED nor
        // SENT, or if it comes from unfurling. Non-media events never count.
        return chatEvents
            .filterIsInstance<ChatMediaUi>()
            .filterNot { event ->
                event.status != ChatEventStatus.RECEIVED &&
                    event.status != ChatEventStatus.SENT ||
                    event.isFromUnfurling
            }.count()
    }

    /**
     * Checks the chat events against the limit.
     *
     * @param chatEvents The current list of chat events to check against
     * @return [LimitResult.Limited] once the count reaches [MAX_LIMITED_EVENTS], else [LimitResult.Allowed]
     */
    fun checkChatLimit(chatEvents: List<ChatEventUi>): LimitResult {
        val limitedEventCount = countLimitedEvents(chatEvents)
        // The limit is inclusive: 19 counted events give Allowed, while 20 or more give Limited.
        // An empty list gives Allowed.
        return if (limitedEventCount >= MAX_LIMITED_EVENTS) {
            LimitResult.Limited
        } else {
            LimitResult.Allowed
        }
    }

    sealed class LimitResult {
        object Allowed : LimitResult()

        object Limited : LimitResult()
    }

    companion object {
        /**
         * The count of limited events at which the limit is reached.
         */
        const val MAX_LIMITED_EVENTS = 20
    }
}
