/*
 * Converts between the flat SuggestedArticleJson shape and the two SuggestedArticle variants,
 * picking the variant by whether an id is present; Moshi calls fromJson when reading and toJson
 * when writing.
 */
package com.melvinia.beacon.internal.core.model.adapter

import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.SuggestedArticleJson
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class BeaconSuggestedArticleAdapter {

    @FromJson
    fun fromJson(json: SuggestedArticleJson): SuggestedArticle {
        // A null or empty id selects the URL variant, and a null title or url becomes an empty
        // string; any other id keeps only the id and drops title and url.
        return if (json.id.isNullOrEmpty()) {
            SuggestedArticle.SuggestedArticleWithUrl(
                title = json.title ?: "",
                url = json.url ?: ""
            )
        } else {
            SuggestedArticle.SuggestedArticleWithId(
                id = json.id
            )
        }
    }

    @ToJson
    fun toJson(suggestedArticle: SuggestedArticle): SuggestedArticleJson {
        // Fills only the fields of the given variant and leaves the rest null, so an id variant
        // holding an empty id reads back as a URL variant.
        return when (suggestedArticle) {
            is SuggestedArticle.SuggestedArticleWithUrl -> SuggestedArticleJson(
                id = null,
                title = suggestedArticle.title,
                url = suggestedArticle.url
            )
            is SuggestedArticle.SuggestedArticleWithId -> SuggestedArticleJson(
                id = suggestedArticle.id,
                title = null,
                url = null
            )
        }
    }
}
