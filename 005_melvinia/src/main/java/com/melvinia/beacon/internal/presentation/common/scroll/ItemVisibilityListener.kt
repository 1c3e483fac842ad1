package com.melvinia.beacon.internal.presentation.common.scroll

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.text.isBlank

internal abstract class ItemVisibilityListener(
    private val layoutManager: LinearLayoutManager
) : RecyclerView.OnScrollListener(), MessageReporter {

    // Keys already reported, so each item is reported only once.
    private val seenKeys = mutableSetOf<String>()

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val itemCount = layoutManager.itemCount
        if (itemCount == 0) return

        val firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
        val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
        val indexOfLastItem = itemCount - 1
        // Only completely visible items count. With none, both ends are NO_POSITION, so the range
        // holds only that skipped value.
        for (i in firstVisibleItemPosition..lastVisibleItemPosition) {
            // The last item of the list is never reported.
            if (i == RecyclerView.NO_POSITION || i >= indexOfLastItem) continue
            if (shouldSkip(i)) continue
            val key = keyAt(i)
            if (key.isBlank()) continue
            // add returns false for a repeated key, and seenKeys is never cleared, so each key is
            // reported once per listener.
            if (seenKeys.add(key)) {
                report(i, key)
            }
        }
    }

    /**
     * Key of the item at [position]. Blank keys are not reported.
     */
    abstract fun keyAt(position: Int): String

    /** Whether the item at [position] should not be reported. */
    abstract fun shouldSkip(position: Int): Boolean
}
