/*
 * Chooses which articles to suggest. Suggestions stored in BeaconDatastore are kept only if valid
 * and are capped at five, and an empty result falls back to the API's general article list.
 * Suggestions given by id are fetched one at a time through the API before conversion, while
 * suggestions given by URL are converted locally, so each id suggestion costs one request.
 */
package com.melvinia.beacon.article.usecase

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.api.BeaconApi
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.model.SuggestedArticle
import timber.log.Timber

internal class GetSuggestedArticles(
    private val datastore: BeaconDatastore,
    private val repository: BeaconApi,
    private val suggestionConverter: BeaconArticlesSuggestionConverter
) {

    suspend fun getSuggestedArticles(): List<ArticleApi> {
        // If every stored suggestion is invalid, the list is empty and the fallback applies, the
        // same as having none stored.
        val articles = filterValidArticles(datastore.suggestionArticles)
        return if (articles.isEmpty()) {
            // Will use the standard "Get Articles".
            repository.getArticles()
        } else {
            // Errors from any id lookup are not caught here and propagate to the caller, so no
            // partial list is returned.
            mapToArticles(articles)
        }
    }

    private fun filterValidArticles(list: List<SuggestedArticle>) = list.filter { it.isValid() }
        .let { validArticles ->
            if (validArticles.size > 5) {
                Timber.w(
                    "You cannot suggest more than 5 articles. Leaving the first 5 on the list."
                )
                validArticles.subList(0, 5)
            } else {
                validArticles
            }
        }

    // Suggestions set by id are fetched via "Get Article Details"; suggestions set by URL are converted directly.
    internal suspend fun mapToArticles(suggestions: List<SuggestedArticle>): List<ArticleApi> =
        suggestions.mapNotNull { suggestion ->
            when (suggestion) {
                is SuggestedArticle.SuggestedArticleWithId ->
                    suggestionConverter.map(
                        repository.getArticleDetails(suggestion.id)
                    )
                is SuggestedArticle.SuggestedArticleWithUrl -> suggestionConverter.map(suggestion)
                else -> null
            }
        }
}
