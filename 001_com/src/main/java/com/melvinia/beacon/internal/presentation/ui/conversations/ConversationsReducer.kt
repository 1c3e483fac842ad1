package com.melvinia.beacon.internal.presentation.ui.conversations

import com.melvinia.beacon.internal.conversations.ConversationPreviewLoader
import com.melvinia.beacon.internal.core.event.AuthAction
import com.melvinia.beacon.internal.core.event.PageAction
import com.melvinia.beacon.internal.domain.usecase.conversation.SetEmailAndShowPreviousMessages
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

internal class ConversationsReducer(
    private val showPreviousMessagesUseCase: ConversationPreviewLoader,
    private val setEmailForConversationsUseCase: SetEmailAndShowPreviousMessages,
    uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Catches throwables that escape launchSafely, which only catches Exception, and wraps them in
     * an Exception so ViewStateError can hold them.
     */
    private val exceptionHandler: CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, error ->
            postViewState(ViewState.ViewStateError(Exception(error)))
        }
    /**
     * GlobalScope has no Job, so these coroutines are not cancelled with the reducer; every launch
     * gets exceptionHandler.
     */
    private val scope = GlobalScope + exceptionHandler

    private fun loadPreviousMessages() {
        launchSafely({
            postViewState(ViewState.Loading)
            postViewState(showPreviousMessagesUseCase.loadPreviews())
        }, {
            postViewState(ViewState.ViewStateError(it))
        })
    }

    /**
     * For paging, this posts Loaded rather than Loading so the current list stays, and
     * reports a failure as ViewStateFailure.
     */
    private fun loadPreviousMessagesFrom(index: Int) {
        launchSafely({
            postViewState(ViewState.Loaded)
            postViewState(showPreviousMessagesUseCase.loadPreviews(index))
        }, {
            postViewState(ViewState.ViewStateFailure(it))
        })
    }

    private fun setEmail(email: String) {
        launchSafely({
            postViewState(ViewState.Loading)
            postViewState(setEmailForConversationsUseCase.submitEmail(email))
        }, {
            postViewState(ViewState.ViewStateError(it))
        })
    }

    // Runs the block on the IO context and hands any exception to onError.
    private fun launchSafely(
        block: suspend () -> Unit,
        onError: (error: Exception) -> Unit
    ) {
        // Both block and onError run on ioContext, so postViewState is called off the main thread.
        scope.launch(ioContext) {
            try {
                block()
            } catch (error: Exception) {
                onError(error)
            }
        }
    }

    override fun dispatchAction(
        action: ViewAction,
        currentState: ViewState
    ) {
        // Other actions are ignored.
        when (action) {
            is PageAction.Empty -> loadPreviousMessages()
            is AuthAction.Login -> setEmail(action.email)
            is PageAction.LoadPage -> {
                loadPreviousMessagesFrom(action.page)
            }
        }
    }
}
