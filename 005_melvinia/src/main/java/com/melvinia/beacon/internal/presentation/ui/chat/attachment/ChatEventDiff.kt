/*
 * Supplies the DiffUtil item callback that ChatAdapter's ListAdapter uses: items match by id, and
 * contents are compared by isSameContentAs.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment

import androidx.recyclerview.widget.DiffUtil
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventUi

internal object ChatEventDiff {

  val diffCallback = object : DiffUtil.ItemCallback<ChatEventUi>() {
    override fun areItemsTheSame(
      oldChatEventUi: ChatEventUi,
      newChatEventUi: ChatEventUi
    ): Boolean {
      // An old typing row and a new updating typing row count as the same item even when their ids
      // differ, so the row is updated in place instead of being removed and inserted.
      return oldChatEventUi.id == newChatEventUi.id ||
          (oldChatEventUi.isTypingMessage && newChatEventUi.isUpdatingTypingMessage)
    }

    override fun areContentsTheSame(
      oldEvent: ChatEventUi,
      newEvent: ChatEventUi
    ): Boolean {
      return oldEvent.isSameContentAs(newEvent)
    }
  }
}
