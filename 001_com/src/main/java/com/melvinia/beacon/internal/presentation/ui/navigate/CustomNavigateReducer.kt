package com.melvinia.beacon.internal.presentation.ui.navigate

import com.melvinia.beacon.core.domain.usecase.navigate.CustomNavigateUseCase
import com.melvinia.beacon.core.presentation.contract.HomeContract
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

/**
 * Runs the navigate use case and maps each result to either a one-shot event or an error state.
 */
internal class CustomNavigateReducer(
    private val customNavigateUseCase: CustomNavigateUseCase,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        postState(ViewState.ErrorState(throwable))
    }
    /**
     * Work launched here is not tied to this reducer's lifetime. Any uncaught throwable becomes an
     * ErrorState instead of crashing.
     */
    private val scope: CoroutineScope = GlobalScope + exceptionHandler

    override fun reduce(action: ViewAction, previousState: ViewState) {
        // Only Navigate is handled; other actions change nothing.
        when (action) {
            is HomeContract.Navigate -> {
                navigate(action.screen, action.signature)
            }
        }
    }

    private fun navigate(selector: BeaconScreenSelector, signature: String) {
        scope.launch(uiContext) {
            // The use case runs on ioContext. The result is then handled back on uiContext, so
            // events and states are posted from there.
            val result = withContext(ioContext) {
                customNavigateUseCase.navigate(selector, signature)
            }

            when (result) {
                is CustomNavigateUseCase.Result.Chat -> postEvent(NavigateAction.OpenChat)
                CustomNavigateUseCase.Result.SendMessage -> postEvent(NavigateAction.OpenSendMessage)
                CustomNavigateUseCase.Result.Conversations -> postEvent(NavigateAction.OpenConversations)
                is CustomNavigateUseCase.Result.Article -> postEvent(
                    NavigateAction.Article(
                        result.articleId
                    )
                )
                // Dismiss is shown as a misconfiguration error rather than closing the screen.
                CustomNavigateUseCase.Result.Dismiss -> postState(ViewState.Misconfigured)
                is CustomNavigateUseCase.Result.Error -> postState(ViewState.ErrorState(result.exception))
            }
        }
    }
}
