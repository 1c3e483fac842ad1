/*
 * Watches scroll events and, once the last visible position comes within visibleThreshold of the
 * item count while no load is pending, bumps currentPage and calls onLoadMore. It then waits until
 * the item count grows before firing again. resetState clears this tracking for a new list.
 */
package com.melvinia.beacon.internal.common

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * Calls [onLoadMore] with the next page when the list is scrolled close to its last item.
 */
internal abstract class EndlessRecyclerViewScrollListener(
    private val layoutManager: LinearLayoutManager
) : RecyclerView.OnScrollListener() {

    private val visibleThreshold = 3
    private var currentPage = 0
    private var previousTotalItemCount = 0
    private var loading = true
    private val startingPageIndex = 1

    /**
     * Returns the largest position in the array, or 0 when it is empty.
     */
    fun getLastVisibleItem(lastVisibleItemPositions: IntArray): Int {
        var maxSize = 0
        for (i in lastVisibleItemPositions.indices) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i]
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i]
            }
        }
        return maxSize
    }

    override fun onScrolled(view: RecyclerView?, dx: Int, dy: Int) {
        val totalItemCount = layoutManager.itemCount
        val visibleItemCount = layoutManager.findLastVisibleItemPosition()

        // A load counts as finished only once the count exceeds the last one seen; if a load adds
        // nothing, loading stays true and no more pages are requested.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false
            previousTotalItemCount = totalItemCount
        }

        // With 20 items, last visible position 17 gives 17 + 3 = 20, not above 20, so nothing
        // loads; position 18 gives 21 and triggers the next page.
        if (!loading && (visibleItemCount + visibleThreshold) > totalItemCount) {
            val adapter = view!!.adapter
            if (adapter.itemCount > visibleThreshold) {
                currentPage++
                onLoadMore(currentPage, totalItemCount, view)
                loading = true
            }
        }
    }

    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)

    fun resetState() {
        // After a reset the next onLoadMore gets page 2, while a fresh listener starts at page 1.
        this.currentPage = this.startingPageIndex
        this.previousTotalItemCount = 0
        this.loading = true
    }
}
