/*
 * Gives chat holders a shared bind contract and a helper that sets the top margin from the
 * previous author. The helper then runs an optional per-branch styling callback.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.chatitem

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.presentation.extensions.view.dpToPx
import com.melvinia.beacon.internal.presentation.extensions.view.setMargins

internal abstract class BaseChatViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {

    companion object {
        /**
         * Both spacings are converted once, when the companion is first loaded, and shared by
         * every holder.
         */
        private val largeSpacing = dpToPx(16)
        private val smallSpacing = dpToPx(6)
    }

    abstract fun bind(event: T)

    // Messages following one from the same author get a smaller top margin.
    fun setupViewDependingOnPreviousMessage(
        container: ViewGroup,
        isPreviousSameAuthor: Boolean,
        onSameAuthor: (() -> Unit)? = null,
        onDifferentAuthor: (() -> Unit)? = null
    ) {
        // Either callback may be null, in which case only the margin changes on that branch.
        if (isPreviousSameAuthor) {
            container.setMargins(top = smallSpacing)
            onSameAuthor?.invoke()
        } else {
            container.setMargins(top = largeSpacing)
            onDifferentAuthor?.invoke()
        }
    }
}
