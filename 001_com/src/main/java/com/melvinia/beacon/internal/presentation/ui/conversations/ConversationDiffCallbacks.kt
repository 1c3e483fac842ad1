package com.melvinia.beacon.internal.presentation.ui.conversations

import androidx.recyclerview.widget.DiffUtil
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi

internal object ConversationDiffCallbacks {
    val callback = object : DiffUtil.ItemCallback<ConversationPreviewApi>() {
        // Rows match by id, so an edited conversation updates in place instead of being removed
        // and reinserted.
        override fun areItemsTheSame(
            oldItem: ConversationPreviewApi,
            newItem: ConversationPreviewApi
        ): Boolean =
            oldItem.id == newItem.id

        // Uses ==, so any field change rebinds the row.
        override fun areContentsTheSame(
            oldItem: ConversationPreviewApi,
            newItem: ConversationPreviewApi
        ): Boolean =
            oldItem == newItem
    }
}
