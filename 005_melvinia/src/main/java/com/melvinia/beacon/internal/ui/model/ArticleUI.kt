/*
 * A shared title contract for article UI models, whose factories map ArticleApi items to a
 * document model or a link model.
 */
package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleApi.ArticleDocPreview
import com.melvinia.beacon.internal.core.model.ArticleApi.CustomLink

interface ArticleUI {
    val title: String

    companion object {
        /**
         * Search previews always map to ArticleDocUI. The concrete return type gives callers
         * direct access to id and preview, and the API name becomes the title.
         */
        fun fromArticleSearch(from: ArticleDocPreview): ArticleDocUI =
            ArticleDocUI(
                title = from.name,
                id = from.id,
                preview = from.preview
            )

        fun fromApi(from: ArticleApi): ArticleUI {
            // The when expression has no else branch, so ArticleApi must be a closed hierarchy of
            // these two types. A new subtype would stop this from compiling until a branch is
            // added.
            return when (from) {
                is ArticleDocPreview -> {
                    ArticleDocUI(
                        title = from.name,
                        id = from.id,
                        preview = from.preview
                    )
                }
                is CustomLink -> {
                    ArticleLinkUI(
                        title = from.title,
                        url = from.url
                    )
                }
            }
        }
    }
}
