/*
 * Home screen events: opening an article by its URL, selecting a tab, or Idle, which carries
 * nothing.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent

sealed class HomeAction : ViewEvent {
    data class OpenArticle(val articleUrl: String) : HomeAction()
    data class SelectTab(val homeTab: HomeTab) : HomeAction()

    object Idle : HomeAction()
}
