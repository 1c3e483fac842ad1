/*
 * Builds a complete HTML page for an article, for display in a WebView. The page holds the article
 * body in a container, a stylesheet loaded from the app's raw resources, and an optional
 * related-articles section after the body. Before insertion, protocol-relative src URLs in the
 * body are switched to https. Each related article becomes a linked card showing its name and
 * cleaned preview text.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.presentation.extensions.cleanUpPreview

private typealias RelatedArticleCard = ArticleApi.ArticleDocPreview

class ArticleHtmlBuilder {
    fun buildArticleHtml(
        articleApi: ArticleDetailsApi,
        relatedArticlesTitle: String,
    ): String {
        with(articleApi) {
            val fullText = rewriteProtocolRelativeUrls(text)
            val html =
                """<!doctype html>
            <html>
            <head>
            <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0'>
            <link rel='stylesheet' type='text/css' href='file:///android_res/raw/hs_beacon_article.css'>
            </head>
            <body>
                <div class="c-article-container">
                    <article id="fullArticle">$fullText</article>
            </div>
            ${buildRelatedArticlesHtml(related, relatedArticlesTitle)}
            </body>
            </html>"""
            return html
        }
    }

    private fun buildRelatedArticlesHtml(related: List<RelatedArticleCard>, relatedArticlesTitle: String): String {
        // An empty list yields an empty string, so the page gets no section and no title.
        if (related.isEmpty()) return ""

        // Cards are joined with no separator, and a null preview becomes an empty description.
        val articles = related.joinToString("") { article ->
            val cleanedPreview = article.preview?.cleanUpPreview() ?: ""

            """
            <a href="${article.url}" class="c-RelatedArticles__card">
                <div class="c-RelatedArticles__card-title">${article.name}</div>
                <div class="c-RelatedArticles__card-desc">$cleanedPreview</div>
              </a>
        """
        }

        return """
            <div class="c-RelatedArticles">
                <div class="c-RelatedArticles__content">
                <div class="c-RelatedArticles__title">$relatedArticlesTitle</div>
                    $articles
                </div>
            </div>
        """
    }

    private fun rewriteProtocolRelativeUrls(html: String): String {
        return html.replace("src=\"//", "src=\"https://")
    }

    companion object
}
