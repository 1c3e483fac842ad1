/*
 * Tells ListAdapter which chat rows are the same item and whether they need rebinding.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.chatitem

import androidx.recyclerview.widget.DiffUtil
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventUi

internal object ChatEventDiffCallbacks {

    object diffCallback : DiffUtil.ItemCallback<ChatEventUi>() {
        override fun areItemsTheSame(
            oldChatEventUi: ChatEventUi,
            newChatEventUi: ChatEventUi
        ): Boolean {
            // A pending old event matches any delivered new event, even when the ids differ. This
            // lets the pending row be treated as the same item as its delivered replacement.
            return oldChatEventUi.id == newChatEventUi.id
                    || (oldChatEventUi.isPending && newChatEventUi.isDelivered)
        }

        override fun areContentsTheSame(
            oldEvent: ChatEventUi,
            newEvent: ChatEventUi
        ): Boolean {
            // Equality of content is left entirely to hasSameContentAs.
            return oldEvent.hasSameContentAs(newEvent)
        }
    }
}
