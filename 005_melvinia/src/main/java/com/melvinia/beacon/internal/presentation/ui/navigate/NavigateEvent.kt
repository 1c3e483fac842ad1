/*
 * Navigation requests that CustomNavigateActivity maps one-to-one to target screens.
 * OpenArticleEvent carries the article id that is passed on to ArticleActivity.
 */
package com.melvinia.beacon.internal.presentation.ui.navigate

import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyEvent

internal sealed class NavigateEvent : LegacyEvent {
    data class OpenArticleEvent(val articleId: String) : NavigateEvent() {
        override fun toString(): String = "Article(articleId=$articleId)"
    }
    object OpenChatEvent : NavigateEvent()
    object OpenSendMessageEvent : NavigateEvent()
    object OpenConversationsEvent : NavigateEvent()
}
