/*
 * Paging actions: LoadPage asks for a page number and, not being a data class, compares by
 * identity.
 */
package com.melvinia.beacon.internal.core.event

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction

sealed class PageAction : ViewAction {
    class LoadPage(val page: Int) : PageAction()
    object Empty: PageAction()
}
