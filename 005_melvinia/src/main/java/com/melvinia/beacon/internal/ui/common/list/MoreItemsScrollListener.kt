package com.melvinia.beacon.internal.ui.common.list

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls [onLoadMore] with the next page when the list is scrolled close to its last item. Paging
 * only happens while load more is enabled, and one page at a time: after a request, no other is
 * made until [loadingFinished] is called.
 */
internal abstract class MoreItemsScrollListener(
    private val layoutManager: LinearLayoutManager
) : RecyclerView.OnScrollListener() {

    private val visibleThreshold = 3
    private var currentPage = FIRST_PAGE
    private var loading = false
    private var loadMoreEnabled = false

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (!loadMoreEnabled || loading) return

        val totalItemCount = layoutManager.itemCount
        val lastVisibleItem = layoutManager.findLastVisibleItemPosition()

        // With 20 items the load fires once the last visible position reaches 18 (18 + 3 > 20).
        if (lastVisibleItem + visibleThreshold > totalItemCount) {
            loading = true
            currentPage++
            onLoadMore(currentPage, totalItemCount, recyclerView)
        }
    }

    abstract fun onLoadMore(pageNo: Int, startFromAdapterCount: Int, recyclerView: RecyclerView)

    fun loadingFinished() {
        loading = false
    }

    fun enableLoadMore() {
        loadMoreEnabled = true
    }

    fun disableLoadMore() {
        loadMoreEnabled = false
    }

    /**
     * Starts paging again for a new list whose first page is already shown, so the next load asks
     * for page 2.
     */
    fun reset() {
        currentPage = FIRST_PAGE
        loading = false
    }

    private companion object {
        const val FIRST_PAGE = 1
    }
}
