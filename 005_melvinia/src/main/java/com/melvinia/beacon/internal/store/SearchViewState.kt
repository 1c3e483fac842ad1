/*
 * States a search screen can take, sealed under BeaconViewState so a when over them can be
 * exhaustive.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.BeaconArticleSearch
import com.melvinia.beacon.internal.core.model.BeaconConfig

internal sealed class SearchViewState : BeaconViewState() {
    object LoadingMoreArticles : SearchViewState()

    data class Articles(
        val articles: List<BeaconArticleSearch>,
        val isLastPage: Boolean,
        val beaconConfig: BeaconConfig
    ) : SearchViewState()

    /**
     * Next page of results with its last-page flag; unlike Articles it carries no BeaconConfig.
     */
    data class MoreArticles(
        val articles: List<BeaconArticleSearch>,
        val isLastPage: Boolean
    ) : SearchViewState()

    class MoreArticlesError(error: Throwable) : Error(error)
}
