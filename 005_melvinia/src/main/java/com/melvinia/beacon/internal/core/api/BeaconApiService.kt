/*
 * Declares the suspending Retrofit calls for article search, article details and suggestions, plus
 * format patterns for other endpoints built from the Beacon ID. Each call returns the raw
 * Response, so callers check the status themselves.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.ArticleSuggestionsResponseApi

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

internal interface BeaconApiService {
    @GET("{beaconId}/docs/articles")
    suspend fun search(
        @Path("beaconId") beaconId: String,
        @Query("query") query: String,
        @Query("page") page: Int
    ): Response<ArticleSearchResponseApi>

    @GET("{beaconId}/docs/articles/{articleId}")
    suspend fun article(
        @Path("beaconId") beaconId: String,
        @Path("articleId") articleId: String,
        @Query("deviceId") deviceId: String
    ): Response<ArticleDetailsApi>

    @GET
    suspend fun suggestions(@Url url: String): Response<ArticleSuggestionsResponseApi>

    companion object Holder {
        // Paths on the CDN, filled with the Beacon ID.
        fun SuggestionsPath() = "%s/docs/suggestions"
        fun AgentsPath() = "%s/agents"
        fun BeaconConfigPath() = "%s"
    }
}
