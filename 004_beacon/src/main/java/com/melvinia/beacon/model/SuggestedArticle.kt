package com.melvinia.beacon.model

/**
 * Data object to describe a suggested Article that can either be a knowledge base
 * article referenced by its id or an external article given by a title and URL.
 * This is a set of "one" or "the other" options.
 */
sealed class SuggestedArticle {

    data class SuggestedArticleWithId(
        val id: String
    ) : SuggestedArticle() {
        /**
         * Blank ids, including whitespace-only ones, are rejected.
         */
        override fun isValid(): Boolean = id.isNotBlank()
    }

    data class SuggestedArticleWithUrl(
        val title: String,
        val url: String,
    ) : SuggestedArticle() {
        /**
         * Both parts are required; a blank title or a blank url fails.
         */
        override fun isValid(): Boolean = title.isNotBlank() && url.isNotBlank()
    }

    abstract fun isValid(): Boolean

}
