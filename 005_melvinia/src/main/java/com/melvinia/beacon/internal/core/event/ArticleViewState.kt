/*
 * Immutable ViewState holding an article list and a docs-only flag; the defaults give an empty
 * list with the flag off.
 */
package com.melvinia.beacon.internal.core.event

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.article.ArticleItem

internal data class ArticleViewState(
    val isDocsOnly: Boolean = false,
    val articles: List<ArticleItem> = listOf()
) : ViewState
