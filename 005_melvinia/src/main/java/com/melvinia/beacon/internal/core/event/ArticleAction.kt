/*
 * Closed set of ViewAction values for the article screen; because the class is sealed, a when over
 * ArticleAction can be checked for exhaustiveness.
 */
package com.melvinia.beacon.internal.core.event

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction

sealed class ArticleAction : ViewAction {
    data class OpenArticle(val articleId: String) : ArticleAction()
    object Dismiss : ArticleAction()
    /**
     * Pairs the tapped URL with a String-to-String map, and both travel together in one action.
     */
    data class OpenArticleLink(val url: String, val linkedArticleUrls: Map<String, String>) : ArticleAction()
    object Retry : ArticleAction()
    data class SendPositiveRating(val articleId: String) : ArticleAction()
    data class SendNegativeRating(val articleId: String) : ArticleAction()
    object Undo : ArticleAction()
    object Refresh : ArticleAction()
    object ShowAnswers : ArticleAction()
    object ShowAsk : ArticleAction()
}
