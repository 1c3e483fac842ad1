/*
 * Converts between the flat SuggestedArticleJson shape and the two SuggestedArticle variants.
 * Moshi calls the annotated methods when it reads or writes that shape.
 */
package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.SuggestedArticle.SuggestedArticleWithId
import com.melvinia.beacon.model.SuggestedArticle.SuggestedArticleWithUrl
import com.melvinia.beacon.model.SuggestedArticleJson
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal class SuggestedArticleAdapter {
    @FromJson
    fun fromJson(json: SuggestedArticleJson): SuggestedArticle {
        return when {
            // A null or empty id picks the URL variant, and a missing title or url becomes empty
            // text. Any other id gives SuggestedArticleWithId, and title and url are dropped.
            json.id.isNullOrEmpty() ->
                SuggestedArticleWithUrl(
                    title = json.title.orEmpty(),
                    url = json.url.orEmpty()
                )
            else -> SuggestedArticleWithId(json.id)
        }
    }

    @ToJson
    fun toJson(suggestedArticle: SuggestedArticle): SuggestedArticleJson {
        // Each branch writes null for the fields that the other variant uses.
        return when (suggestedArticle) {
            is SuggestedArticleWithUrl -> {
                SuggestedArticleJson(
                    id = null,
                    title = suggestedArticle.title,
                    url = suggestedArticle.url
                )
            }
            is SuggestedArticleWithId -> {
                SuggestedArticleJson(
                    id = suggestedArticle.id,
                    title = null,
                    url = null
                )
            }
        }
    }
}
