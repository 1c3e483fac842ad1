package com.melvinia.beacon.internal.chat.model

/**
 * Contains the information to set up a pagination prior fetching data.
 */
internal data class ChatPagination(
    // The current page
    val page: Int,
    // The last page with data
    val lastPage: Int,
    // How many elements per page
    val pageSize: Int,
    // The total number of elements
    val totalCount: Int
) {
    /**
     * Page 2 of lastPage 3 has more; page 3 of 3 does not.
     */
    fun hasMore(): Boolean {
        return page < lastPage
    }
}
