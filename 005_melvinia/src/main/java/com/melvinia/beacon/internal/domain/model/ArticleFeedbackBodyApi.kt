/*
 * Request body carrying a positive or negative rating for an article.
 */
package com.melvinia.beacon.internal.domain.model

import com.squareup.moshi.Json

internal data class ArticleFeedbackBodyApi(
    @Json(name = "rating")
    val rating: ArticleFeedbackRatingApi
) {
    /**
     * Moshi maps each constant to the lowercase string in its Json annotation.
     */
    enum class ArticleFeedbackRatingApi {
        @Json(name = "positive")
        POSITIVE,
        @Json(name = "negative")
        NEGATIVE,
    }
}
