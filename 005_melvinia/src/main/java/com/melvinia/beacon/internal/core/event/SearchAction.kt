/*
 * Closed set of search view actions, each carrying its own inputs: a query, a URL, a search term
 * with signature, or a home tab on close.
 */
package com.melvinia.beacon.internal.core.event

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.ui.home.HomeTab

internal sealed class SearchAction : ViewAction {
    object Empty : SearchAction()
    data class GetBeacon(val signature: String = "") : SearchAction()

    /**
     * Page defaults to 1, so a query sent without a page targets the first page.
     */
    data class DoSearch(
        val query: String,
        val page: Int = 1
    ) : SearchAction()

    data class OpenArticleLink(
        val url: String
    ) : SearchAction()

    data class OpenArticle(
        val url: String
    ) : SearchAction()

    data class OpenToSearch(
        val signature: String = "",
        val searchTerm: String
    ) : SearchAction()

    /**
     * The destination tab is nullable and has no default, so callers must pass it explicitly.
     */
    data class ArticlesClosed(
        val destinationHomeTab: HomeTab?
    ) : SearchAction()
}
