/*
 * Gives RecyclerView's DiffUtil one shared callback for ConversationItem lists: two rows count as
 * the same item by kind and thread id, and as unchanged only when fully equal.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import androidx.recyclerview.widget.DiffUtil

internal object ConversationItemDiff {

    val CALLBACK = ConversationItemCallback()

    class ConversationItemCallback : DiffUtil.ItemCallback<ConversationItem>() {

        override fun areContentsTheSame(oldItem: ConversationItem, newItem: ConversationItem): Boolean {
            return isSameContent(oldItem, newItem)
        }

        override fun areItemsTheSame(oldItem: ConversationItem, newItem: ConversationItem): Boolean {
            return isSameItem(oldItem, newItem)
        }

        // Data-class equality, so a thread row redraws whenever its BeaconThreadUi differs.
        private fun isSameContent(oldItem: ConversationItem, newItem: ConversationItem) = oldItem == newItem

        // Any two ShowMoreItems match whatever their hidden lists hold; ThreadItems match on id
        // alone, so old id 5 and new id 5 pair up and areContentsTheSame then decides whether to
        // redraw.
        private fun isSameItem(oldItem: ConversationItem, newItem: ConversationItem) = when (oldItem) {
            is ConversationItem.ShowMoreItem -> newItem is ConversationItem.ShowMoreItem
            is ConversationItem.ThreadItem -> newItem is ConversationItem.ThreadItem && oldItem.item.id == newItem.item.id
        }
    }
}
