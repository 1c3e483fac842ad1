/*
 * Article store actions: open an article by id, or open a URL with an optional map of linked
 * article ids.
 */
package com.melvinia.beacon.internal.store

internal sealed class ArticleAction : BeaconAction() {
    data class OpenArticle(val articleId: String) : ArticleAction()
    data class OpenArticleLink(
        val url: String,
        val linkedArticleIds: Map<String, String>?
    ) : ArticleAction()
}
