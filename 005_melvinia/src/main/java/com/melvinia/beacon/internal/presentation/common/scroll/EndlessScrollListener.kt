package com.melvinia.beacon.internal.presentation.common.scroll

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls [onLoadMore] with the next page when the list is scrolled close to its last item. The
 * screen loads page 1 itself, so the first page asked for here is page 2. One page is asked for
 * at a time: after a request nothing more is asked until [reset] or [setLoadingMore] (false)
 * reports that the request is over.
 */
internal abstract class EndlessScrollListener(
    private val layoutManager: LinearLayoutManager
) : RecyclerView.OnScrollListener() {

    private var currentPage = FIRST_PAGE
    private var loading = false
    private var hasMorePages = true
    private var requestedAtItemCount = 0

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        if (loading || !hasMorePages) return

        val totalItemCount = layoutManager.itemCount
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
        // With 20 items the load fires once the last visible position reaches 17 (17 + 3 >= 20).
        // Lists of 3 items or fewer never ask for more.
        if (totalItemCount > VISIBLE_THRESHOLD &&
            lastVisibleItemPosition + VISIBLE_THRESHOLD >= totalItemCount
        ) {
            loading = true
            // Move to the next page only once the last page asked for has added items.
            if (totalItemCount > requestedAtItemCount) currentPage++
            requestedAtItemCount = totalItemCount
            onLoadMore(currentPage, totalItemCount, view)
        }
    }

    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)

    /**
     * Starts paging again from the first page, as for a full reload of the list.
     */
    fun beginLoad() {
        currentPage = FIRST_PAGE
        requestedAtItemCount = 0
        loading = false
        hasMorePages = true
    }

    /**
     * The page asked for has arrived or failed, so scrolling may ask for the next one.
     */
    fun reset() {
        loading = false
    }

    /**
     * No pages remain: scrolling asks for none until [beginLoad].
     */
    fun markNoMorePages() {
        hasMorePages = false
    }

    fun setLoadingMore(isLoading: Boolean) {
        loading = isLoading
    }

    private companion object {
        const val FIRST_PAGE = 1
        const val VISIBLE_THRESHOLD = 3
    }
}
