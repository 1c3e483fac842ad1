/*
 * Stacks every adapter item as a full-size child in one rectangle inside the padding, so later
 * positions are added after earlier ones and are drawn over them. Scrolling on both axes and
 * auto-measure are turned off, so this layout never scrolls.
 */
package com.melvinia.beacon.internal.presentation.common.widget.stack

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

internal class CardStackLayoutManager() : RecyclerView.LayoutManager() {

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun canScrollHorizontally(): Boolean {
        return false
    }

    override fun canScrollVertically(): Boolean {
        return false
    }

    override fun isAutoMeasureEnabled(): Boolean {
        return false
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (state.itemCount == 0) {
            return
        }

        // Each pass scraps all attached views first, so the loop below re-adds each position
        // exactly once.
        detachAndScrapAttachedViews(recycler)

        // Layout all the card views.
        // Take the list items and move them on top of the previous item.
        val childLeft = paddingLeft
        val childTop = paddingTop
        val childRight = width - paddingRight
        val childBottom = height - paddingBottom

        // Every item is bound and placed, not just the visible ones, so each layout pass costs one
        // view per item.
        for (i in 0 until state.itemCount) {
            val view = (recycler.getViewForPosition(i))
            measureChild(view, 0, 0)
            addView(view)

            layoutDecoratedWithMargins(view, childLeft, childTop, childRight, childBottom)
        }
    }
}
