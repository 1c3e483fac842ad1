/*
 * Turns a GetBeacon action into a screen lookup and reports the outcome. The lookup runs on the IO
 * context, and the result is handled back on the UI context. There, a found route becomes a
 * one-off navigation event, and a hidden or failed result becomes a view state. Both contexts come
 * through the constructor and default to the main and IO dispatchers.
 */
package com.melvinia.beacon.internal.presentation.ui.navigate

import com.melvinia.beacon.internal.core.event.BeaconAction
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.presentation.screens.ScreenRouter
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

internal class CustomNavigateReducer(
    private val customNavigateUseCase: ScreenRouter,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Catches throwables that escape launched coroutines and reports them as an error state. This
     * includes anything thrown by loadScreen and rethrown by withContext.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        postViewState(ViewState.ViewStateError(throwable))
    }
    /**
     * Work launched here is not tied to this reducer's lifetime. Any uncaught throwable becomes an
     * ViewStateError instead of crashing.
     */
    private val scope: CoroutineScope = GlobalScope + exceptionHandler

    override fun dispatchAction(action: ViewAction, currentState: ViewState) {
        // Only GetBeacon is handled; other actions change nothing.
        when (action) {
            is BeaconAction.GetBeacon -> {
                navigate(action.screenSelector, action.signature)
            }
        }
    }

    /**
     * The coroutine starts on uiContext and only loadScreen runs on ioContext, so every post below
     * happens back on uiContext.
     */
    private fun navigate(selector: BeaconScreenSelector, signature: String) {
        scope.launch(uiContext) {
            val result = withContext(ioContext) {
                customNavigateUseCase.loadScreen(selector, signature)
            }

            when (result) {
                is ScreenRouter.ScreenState.Idle -> postViewEvent(NavigateEvent.OpenChatEvent)
                ScreenRouter.ScreenState.Docs -> postViewEvent(NavigateEvent.OpenSendMessageEvent)
                ScreenRouter.ScreenState.Messaging -> postViewEvent(NavigateEvent.OpenConversationsEvent)
                is ScreenRouter.ScreenState.GoToArticle -> postViewEvent(
                    NavigateEvent.OpenArticleEvent(
                        result.id
                    )
                )
                // Hidden is shown as a misconfiguration error rather than closing the screen.
                ScreenRouter.ScreenState.Hidden -> postViewState(NavigateState.MisconfigurationState)
                is ScreenRouter.ScreenState.Error -> postViewState(ViewState.ViewStateError(result.exception))
            }
        }
    }
}
