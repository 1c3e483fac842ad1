/*
 * Shared title contract for article entries, with factories that map ArticleApi models to the
 * Parcelable UI types.
 */
package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.internal.core.model.ArticleApi

internal interface ArticleUI {

    val title: String

    companion object {

        /**
         * Returns the document variant directly, mapping name to title.
         */
        fun fromArticleSearch(from: ArticleApi.ArticleDocPreview): ArticleDocUI {
            return ArticleDocUI(
                from.name,
                from.id,
                from.preview
            )
        }

        /**
         * Doc previews become ArticleDocUI keyed by id, with name as title; custom links become
         * ArticleLinkUI keyed by url.
         */
        fun fromApi(from: ArticleApi): ArticleUI {
            return when (from) {
                is ArticleApi.ArticleDocPreview -> ArticleDocUI(
                    from.name,
                    from.id,
                    from.preview
                )
                is ArticleApi.CustomLink -> ArticleLinkUI(
                    from.title,
                    from.url
                )
            }
        }
    }
}
