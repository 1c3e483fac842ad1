/*
 * Runs a paged article search against BeaconApi and turns each page into a SearchState. Page 1
 * counts as a new search: it is logged as a Search timeline event and yields Initial, or Reset
 * when nothing matched. Later pages yield More. Both Initial and More carry the API's hasMore
 * flag, so the caller knows whether to request another page.
 */
package com.melvinia.beacon.article.usecase

import com.melvinia.beacon.api.BeaconApi
import com.melvinia.beacon.activity.cache.TimelineEventCache
import com.melvinia.beacon.state.SearchState
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.domain.model.ArticleDocUI
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.domain.model.TimelineEvent

/**
 * Pages are numbered from 1, and this is also the default page for a fresh search.
 */
private const val PAGE_NUMBER_OF_FIRST_PAGE = 1

internal class SearchArticles(
    private val repository: BeaconApi,
    private val tracker: TimelineEventCache
) {

    suspend fun search(query: String, page: Int = PAGE_NUMBER_OF_FIRST_PAGE): SearchState {
        // Only a new search (first page) is recorded in the timeline
        if (page.isFirstPage()) {
            // The event is recorded before the request, so it is logged even if searchArticles
            // throws.
            tracker.add(TimelineEvent.Search(query = query))
        }
        val results = repository.searchArticles(query, page)
        return when {
            // An empty first page resets the state; an empty later page still yields More
            // with no items.
            page.isFirstPage() && results.items.isEmpty() -> SearchState.Reset
            page.isFirstPage() ->
                SearchState.Initial(
                    items = results.items.mapToArticleDocs(),
                    hasMore = results.paging.hasMore
                )
            else ->
                SearchState.More(
                    items = results.items.mapToArticleDocs(),
                    hasMore = results.paging.hasMore
                )
        }
    }

    private fun List<ArticleApi.ArticleDocPreview>.mapToArticleDocs(): List<ArticleDocUI> {
        return this.map { ArticleUI.fromArticleSearch(it) }
    }

    private fun Int.isFirstPage() = this == PAGE_NUMBER_OF_FIRST_PAGE
}
