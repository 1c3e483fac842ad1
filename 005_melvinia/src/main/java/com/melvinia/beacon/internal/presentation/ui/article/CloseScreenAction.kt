/*
 * Events that close the article screen, either plainly or carrying a HomeTab to select.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyEvent
import com.melvinia.beacon.internal.presentation.ui.home.HomeTab

sealed class CloseScreenAction : LegacyEvent {

    object CloseScreen : CloseScreenAction()

    data class CloseScreenWithRatingResult(
        val selectedTab: HomeTab,
    ) : CloseScreenAction()
}
