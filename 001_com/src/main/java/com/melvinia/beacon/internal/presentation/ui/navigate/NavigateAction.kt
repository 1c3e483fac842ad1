/*
 * Closed set of navigation events, one per destination screen; only Article carries data, the id
 * of the article to open.
 */
package com.melvinia.beacon.internal.presentation.ui.navigate

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent

internal sealed class NavigateAction : ViewEvent {
    object OpenChat : NavigateAction()
    object OpenSendMessage : NavigateAction()
    object OpenConversations : NavigateAction()
    data class Article(val articleId: String) : NavigateAction()
}
