/*
 * Holds one shared state per article id, with a count of how many holders refer to it. The state
 * is dropped when the count would fall below 1. putArticleState stores or replaces a state and
 * starts the count at 1, but only for a new id. retain and release then raise and lower that
 * count.
 */
package com.melvinia.beacon.internal.presentation.ui.article

internal class ArticleStateRegistry {
    private val articleStates: MutableMap<String, ArticleItem> = mutableMapOf()
    private val viewCounts: MutableMap<String, Int> = mutableMapOf()

    fun putArticleState(articleState: ArticleItem) {
        val articleId = articleState.articleId
        // Replacing the state of a known id leaves its count unchanged.
        if (articleStates.put(articleId, articleState) == null) {
            viewCounts[articleId] = 1
        }
    }

    fun retain(articleId: String): ArticleStateRegistry {
        // Unknown ids are ignored, so retain before putArticleState has no effect.
        viewCounts.get(articleId)?.let { oldCount ->
            viewCounts[articleId] = oldCount + 1
        }
        return this
    }

    fun isLastReference(articleId: String): Boolean {
        // Returns false for an unknown id, because the lookup gives null.
        return viewCounts[articleId] == 1
    }

    fun release(articleId: String) {
        // Example: release on count 2 lowers it to 1. A second release removes both the state and
        // the count. Any further release is a no-op.
        viewCounts.get(articleId)?.let { count ->
            when {
                count == 1 -> {
                    articleStates.remove(articleId)
                    viewCounts.remove(articleId)
                }
                else -> viewCounts[articleId] = count - 1
            }
        }
    }

    fun getArticleState(articleId: String): ArticleItem? {
        return articleStates[articleId]
    }

    fun getFeedbackState(articleId: String): ArticleItem.Success? {
        // Returns null both for unknown ids and for states that are not Success.
        return getArticleState(articleId) as? ArticleItem.Success
    }
}
