/*
 * Turns chat events into UI items, passing each event and its neighbours to the mapper and
 * appending its output in event order.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.chat.data.local.db.ChatEventRelations

fun convertToChatEventUis(
    events: List<ChatEventRelations.ChatEvent>,
    mapper: Mapper
): List<ChatItemUi> {
    val uiEvents = mutableListOf<ChatItemUi>()

    if (events.isNotEmpty()) {
        events.withIndex().forEach {
            val previousEvent = if (it.index == 0) null else events[it.index - 1]
            // At the ends a neighbour is null: of three events, only the middle one gets both.
            val nextEvent = if (it.index + 1 >= events.size) null else events[it.index + 1]

            it.value.let { event ->
                uiEvents.addAll(
                    mapper.mapToUi(
                        previousEvent = previousEvent,
                        nextEvent = nextEvent,
                        currentEvent = event
                    )
                )
            }
        }
    }

    return uiEvents
}
