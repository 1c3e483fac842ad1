/*
 * Sealed set of search states: five data-free singletons and four data classes, each carrying
 * either a search term or a list of items.
 */
package com.melvinia.beacon.state

import com.melvinia.beacon.internal.domain.model.ArticleUI

internal sealed class SearchState {
    object Idle : SearchState()
    object Reset : SearchState()
    object Closed : SearchState()
    object Blank : SearchState()
    object NoResults : SearchState()
    data class Loading(val searchTerm: String) : SearchState()
    data class Error(val searchTerm: String) : SearchState()
    /**
     * Initial and More have the same fields, items plus a hasMore flag, so only the type tells
     * them apart.
     */
    data class Initial(val items: List<ArticleUI>, val hasMore: Boolean) : SearchState()
    data class More(val items: List<ArticleUI>, val hasMore: Boolean) : SearchState()
}
