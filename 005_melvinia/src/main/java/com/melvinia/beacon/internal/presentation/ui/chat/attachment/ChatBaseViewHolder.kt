package com.melvinia.beacon.internal.presentation.ui.chat.attachment

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.presentation.extensions.view.dpToPx
import com.melvinia.beacon.internal.presentation.extensions.view.setMargins

internal abstract class ChatBaseViewHolder<T>(view: View) :
    RecyclerView.ViewHolder(view) {

    fun setupViewDependingOnPreviousMessage(
        container: ViewGroup,
        isSameAuthor: Boolean,
        onSameAuthor: (() -> Unit)? = null,
        onNewAuthor: (() -> Unit)? = null
    ) {
        // Margins are applied before the callback runs, so a callback can override them.
        // Consecutive items from one author sit 6dp apart, and a new author gets 16dp.
        if (isSameAuthor) {
            container.setMargins(top = smallSpacing)
            onSameAuthor?.invoke()
        } else {
            container.setMargins(top = largeSpacing)
            onNewAuthor?.invoke()
        }
    }

    companion object {
        private val largeSpacing = 16.dpToPx()
        private val smallSpacing = 6.dpToPx()
    }
}
