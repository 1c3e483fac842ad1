/*
 * Sealed states of a paged article search, with first-page and later-page states kept separate, so
 * appended results and their errors can be told apart.
 */
package com.melvinia.beacon.internal.ui.model

internal sealed class SearchResult {
    object Idle : SearchResult()
    object Cleared : SearchResult()
    data class Loading(val searchTerm: String) : SearchResult()
    object LoadingMore : SearchResult()
    object Empty : SearchResult()
    data class Error(val searchTerm: String) : SearchResult()
    object ErrorLoadingMore : SearchResult()
    data class Initial(val items: List<ArticleUI>, val hasMore: Boolean) : SearchResult()
    data class More(val items: List<ArticleUI>, val hasMore: Boolean) : SearchResult()
}
