/*
 * Smooth-scrolls a RecyclerView to its last item; layout managers other than LinearLayoutManager
 * are ignored.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal fun RecyclerView.scrollToEnd() {
    layoutManager
        ?.let { it as? LinearLayoutManager }
        ?.apply {
            val itemCount = itemCount

            if (itemCount > 0) {
                // With reverseLayout, position 0 sits at the visual end, so it is the target;
                // otherwise, with 5 items, the target is 4.
                if (reverseLayout) {
                    smoothScrollToPosition(0)
                } else {
                    smoothScrollToPosition(itemCount - 1)
                }
            }
        }
}
