/*
 * Full article decoded from the single-article endpoint, including related articles and linked
 * ids.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconArticle(
        val id: String,
        val name: String,
        val text: String,
        val related: List<BeaconRelatedArticle>,
        val url: String,
        val linkedArticleIds: Map<String, String>
)
