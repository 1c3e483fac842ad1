/*
 * Smoothly scrolls a linear list to its last item. With 5 items that is position 4, or 0 in
 * reverse layout; empty lists and other managers are ignored.
 */
package com.melvinia.beacon.internal.presentation.extensions.view

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal fun RecyclerView.scrollToEnd() {
    (layoutManager as? LinearLayoutManager)?.apply {
        val lastItemPosition = itemCount
        if (lastItemPosition > 0) {
            if (reverseLayout) {
                smoothScrollToPosition(0)
            } else {
                smoothScrollToPosition(lastItemPosition - 1)
            }
        }
    }
}
