/*
 * Turns suggestion, suggested-article and article-detail models into ArticleApi entries, each map
 * overload on its own and holding no state. The suggestion overload prefers a link, falls back to
 * a document preview and throws when neither fits.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.SuggestedArticle

internal class BeaconArticlesSuggestionConverter {

    fun map(articleSuggestionApi: ArticleSuggestionApi): ArticleApi {
        val suggestion = articleSuggestionApi.suggestion
        when {
            // A link needs non-null text and a non-empty url; for example, a "link" type with an
            // empty url falls through to the document check.
            articleSuggestionApi.isALink && suggestion.text != null && !suggestion.url.isNullOrEmpty() ->
                return ArticleApi.CustomLink(suggestion.text, suggestion.url)
            !suggestion.id.isNullOrEmpty() && suggestion.name != null ->
                return ArticleApi.ArticleDocPreview(
                    suggestion.id,
                    suggestion.name,
                    suggestion.preview,
                    suggestion.url
                )
        }
        // Reached when neither branch returns, such as a suggestion with no id or name, so callers
        // must expect this exception.
        throw RuntimeException("Invalid Suggestion data")
    }

    fun map(suggestedArticle: SuggestedArticle.SuggestedArticleWithUrl): ArticleApi.CustomLink {
        return ArticleApi.CustomLink(suggestedArticle.title, suggestedArticle.url)
    }

    fun map(articleApi: ArticleDetailsApi): ArticleApi.ArticleDocPreview {
        val preview = convertTextToPreview(articleApi.text)
        return ArticleApi.ArticleDocPreview(articleApi.id, articleApi.name, preview, articleApi.url)
    }

    // Truncates the article text to at most PREVIEW_CHAR_LIMIT characters
    private fun convertTextToPreview(articleText: String): String {
        // For example, 250 characters give the first 200, and exactly 200 are kept whole.
        return if (articleText.length > PREVIEW_CHAR_LIMIT) {
            articleText.substring(0, PREVIEW_CHAR_LIMIT)
        } else {
            articleText
        }
    }

    companion object {
        private const val PREVIEW_CHAR_LIMIT = 200
    }
}
