/*
 * Base for chat row view holders: subclasses implement bind, and a ViewGroup extension sets the
 * row's top spacing and runs an optional styling callback chosen by previous-message authorship.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.presentation.extensions.views.margin

internal abstract class ChatBaseViewHolder<T>(view: View) :
    RecyclerView.ViewHolder(view) {

    abstract fun bind(event: T)

    fun ViewGroup.setupViewDependingOnPreviousMessage(
        isSameAuthor: Boolean,
        onSameAuthor: (() -> Unit)? = null,
        onNewAuthor: (() -> Unit)? = null
    ) {
        if (isSameAuthor) {
            // A same-author row passes 6 as dpTop and a new-author row passes 16; a null callback
            // is skipped.
            margin(dpTop = smallSpacing)
            onSameAuthor?.invoke()
        } else {
            margin(dpTop = largeSpacing)
            onNewAuthor?.invoke()
        }
    }

    companion object {
        private const val largeSpacing = 16
        private const val smallSpacing = 6
    }
}
