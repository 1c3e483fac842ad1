/*
 * Wraps BeaconApiService in blocking calls that read the current beacon id from Beacon on every
 * call and unwrap the response. Each method calls execute(), which blocks the calling thread.
 * Non-2xx responses are thrown as HttpException, and IO failures from execute() propagate
 * unchanged.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.core.extensions.formatWithBeaconId
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import retrofit2.HttpException

class CoreApiClient(private val coreApiService: BeaconApiService) {

    private val SUGGESTIONS_URL = "https://suggestions.example/v1/%s/docs/suggestions"

    fun getSuggestions(): List<BeaconArticleSuggestion> {
        val beaconId = Beacon.beaconId()
        val suggestionsUrl = SUGGESTIONS_URL.formatWithBeaconId(beaconId)
        val callSuggestions = coreApiService.suggestions(suggestionsUrl)

        callSuggestions.execute().also { response ->
            if (response.isSuccessful) {
                // A successful response with no body gives an empty list rather than null.
                return response.body()?.items ?: emptyList()

            } else {
                throw HttpException(response)
            }
        }

    }

    fun searchArticles(query: String): List<BeaconArticleSearch>? {
        val beaconId = Beacon.beaconId()
        val callSearch = coreApiService.search(beaconId, query)
        callSearch.execute().also { response ->
            when (response.isSuccessful) {
                // The return type is nullable, but this path never returns null, because a missing
                // body gives an empty list.
                true -> return response.body()?.items ?: emptyList()
                false -> throw HttpException(response)
            }
        }
    }

    fun getArticleById(articleId: String): BeaconArticle? {
        val beaconId = Beacon.beaconId()
        val callArticle = coreApiService.article(beaconId, articleId)
        callArticle.execute().also { response ->
            when (response.isSuccessful) {
                // Can still return null when a successful response has no body.
                true -> return response.body()
                false -> throw HttpException(response)
            }
        }

    }
}
