/*
 * Turns article suggestions, suggested articles and article details into the two ArticleApi
 * variants: a CustomLink of title and url, or an ArticleDocPreview. Only the article-details
 * mapping shortens text, through convertTextToPreview.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.SuggestedArticle

internal class BeaconArticlesSuggestionConverter {
    private fun convertTextToPreview(articleText: String): String {
        // Text longer than the limit is cut to its first 200 characters: a 250-character text
        // keeps indices 0 to 199, and a 200-character text is returned whole.
        return if (articleText.length > PREVIEW_CHAR_LIMIT) {
            articleText.substring(0, PREVIEW_CHAR_LIMIT)
        } else {
            articleText
        }
    }

    fun map(articleSuggestionApi: ArticleSuggestionApi): ArticleApi =
        with(articleSuggestionApi.suggestion) {
            // A suggestion flagged as a link but lacking text or a non-empty url does not fail
            // here. It falls through to the document checks below.
            if (articleSuggestionApi.isALink && text != null && !url.isNullOrEmpty()) {
                ArticleApi.CustomLink(
                    title = text,
                    url = url
                )
            } else if (id.isNullOrEmpty() || name == null) {
                // Reaching this branch means the suggestion is neither a complete link nor a
                // document with an id and a name, so it is rejected with an exception.
                throw RuntimeException("Invalid Suggestion data")
            } else {
                ArticleApi.ArticleDocPreview(
                    id = id,
                    name = name,
                    preview = preview,
                    url = url
                )
            }
        }

    fun map(suggestedArticle: SuggestedArticle.SuggestedArticleWithUrl): ArticleApi.CustomLink =
        ArticleApi.CustomLink(title = suggestedArticle.title, url = suggestedArticle.url)

    fun map(articleApi: ArticleDetailsApi): ArticleApi.ArticleDocPreview =
        with(articleApi) {
            ArticleApi.ArticleDocPreview(
                id = id,
                name = name,
                preview = convertTextToPreview(text),
                url = url
            )
        }

    companion object {
        private const val PREVIEW_CHAR_LIMIT = 200
    }
}
