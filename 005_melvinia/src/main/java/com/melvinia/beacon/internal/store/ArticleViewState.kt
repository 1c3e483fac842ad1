/*
 * Article view states: a loaded article, an external link URL, or a load error wrapping a
 * Throwable.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.BeaconArticle

internal sealed class ArticleViewState : BeaconViewState() {
    data class Article internal constructor(
        val articles: BeaconArticle
    ) : ArticleViewState()

    data class ExternalLink internal constructor(
        val url: String
    ) : ArticleViewState()

    /**
     * Extends BeaconViewState.Error, not ArticleViewState, so a when over ArticleViewState
     * subtypes will not match it.
     */
    internal class ArticleLoadError(
        error: Throwable
    ) : BeaconViewState.Error(error)
}
