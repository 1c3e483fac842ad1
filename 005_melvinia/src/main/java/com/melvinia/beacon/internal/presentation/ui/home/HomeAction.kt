/*
 * Home screen events: choosing a tab, opening an article by its URL, or closing home.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyEvent

internal sealed class HomeAction : LegacyEvent {
    data class SelectTab(val homeTab: HomeTab) : HomeAction()
    data class OpenArticle(val articleUrl: String) : HomeAction()
    object CloseHome : HomeAction()
}
