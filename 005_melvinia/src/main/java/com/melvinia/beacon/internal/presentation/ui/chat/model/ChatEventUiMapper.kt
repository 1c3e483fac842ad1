package com.melvinia.beacon.internal.presentation.ui.chat.model

import com.melvinia.beacon.cache.chat.ChatEventMapper
import com.melvinia.beacon.internal.data.local.db.ChatEventDao

// Maps every stored event to its UI events, handing the mapper its neighbours in the list
internal fun List<ChatEventDao.EventFull>.mapToUi(
    mapper: ChatEventMapper
): List<ChatEventUi> {
    if (this.isEmpty()) return emptyList()

    val simpleChatEvents = mutableListOf<ChatEventUi>()
    // The first event gets a null prev and the last a null next; a single event gets both null.
    withIndex().forEach { (index, eventFull) ->
        val prev = if (index == 0) null else get(index - 1)
        val next = if (index + 1 >= size) null else get(index + 1)
        // One stored event may produce several UI events, kept in list order.
        simpleChatEvents.addAll(mapper.toEventItems(prev, next, eventFull))
    }

    return simpleChatEvents
}
