/*
 * Holds a Moshi-mapped article with its text, related previews and linked article ids, and derives
 * a single map from url to article id.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.internal.core.model.ArticleApi.ArticleDocPreview
import com.squareup.moshi.Json

data class ArticleDetailsApi(
  @Json(name = "id") val id: String,
  @Json(name = "name") val name: String,
  @Json(name = "text") val text: String,
  @Json(name = "related") val related: List<ArticleDocPreview>,
  @Json(name = "url") val url: String,
  @Json(name = "linkedArticleIds") val linkedArticleIds: Map<String, String>,
  @Json(name = "deviceHasLeftFeedback") val deviceHasLeftFeedback: Boolean?
) {

  // Related article urls are added on top of the linked ones and win on equal keys
  val allLinkedArticleUrls: Map<String, String>
    get() {
      // Previews with a null url are dropped, and each remaining one becomes url to id; a related
      // preview with url u and id 7 gives u → 7.
      val relatedUrls = related.filter { it.url != null }
          .map { it.url!! to it.id }
          .asSequence()
      // A new map is built on every read, so linkedArticleIds itself is left unchanged.
      return linkedArticleIds
          .toMutableMap()
          .apply {
            putAll(relatedUrls)
          }
          .toMap()
    }
}
