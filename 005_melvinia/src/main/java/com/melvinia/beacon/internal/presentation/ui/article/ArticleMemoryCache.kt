package com.melvinia.beacon.internal.presentation.ui.article

/**
 * Keeps the cards of the article stack by article id while the article screen lives, so going
 * back to or reopening an article shows its loaded content without fetching it again.
 */
internal class ArticleMemoryCache {

    private val items: MutableMap<String, ArticleItem> = mutableMapOf()

    /**
     * Only loaded articles count as content; a cached loading or error card gives null.
     */
    fun getContent(articleId: String): ArticleItem.Success? = items[articleId] as? ArticleItem.Success

    fun put(item: ArticleItem) {
        items[item.articleId] = item
    }

    fun evict(articleId: String) {
        items.remove(articleId)
    }

    fun contains(articleId: String): Boolean = items.containsKey(articleId)

    operator fun get(articleId: String): ArticleItem? = items[articleId]

    fun remove(articleId: String): ArticleItem? = items.remove(articleId)
}
