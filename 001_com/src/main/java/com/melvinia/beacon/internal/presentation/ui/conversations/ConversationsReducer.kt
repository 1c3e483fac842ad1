package com.melvinia.beacon.internal.presentation.ui.conversations

import com.melvinia.beacon.internal.domain.usecase.contactform.ShowPreviousMessagesUseCase
import com.melvinia.beacon.internal.domain.usecase.conversation.SetEmailAndShowPreviousMessages
import com.melvinia.beacon.internal.presentation.ui.home.contract.ConversationsAction
import com.melvinia.beacon.core.presentation.contract.PreviousMessagesAction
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
    private val showPreviousMessagesUseCase: ShowPreviousMessagesUseCase,
    private val setEmailForConversationsUseCase: SetEmailAndShowPreviousMessages,
    uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Catches throwables that escape launchSafely, which only catches Exception, and wraps them in
     * an Exception so ErrorState can hold them.
     */
    private val exceptionHandler: CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, error ->
            postState(ViewState.ErrorState(Exception(error)))
        }
    /**
     * GlobalScope has no Job, so these coroutines are not cancelled with the reducer; every launch
     * gets exceptionHandler.
     */
    private val scope = GlobalScope + exceptionHandler

    private fun loadPreviousMessages() {
        launchSafely({
            postState(ViewState.LoadingState)
            postState(showPreviousMessagesUseCase.execute())
        }, {
            postState(ViewState.ErrorState(it))
        })
    }

    /**
     * For paging, this posts ContentState rather than LoadingState so the current list stays, and
     * reports a failure as CriticalErrorState.
     */
    private fun loadPreviousMessagesFrom(index: Int) {
        launchSafely({
            postState(ViewState.ContentState)
            postState(showPreviousMessagesUseCase.execute(index))
        }, {
            postState(ViewState.CriticalErrorState(it))
        })
    }

    private fun setEmail(email: String) {
        launchSafely({
            postState(ViewState.LoadingState)
            postState(setEmailForConversationsUseCase.submitEmail(email))
        }, {
            postState(ViewState.ErrorState(it))
        })
    }

    // Runs the block on the IO context and hands any exception to onError.
    private fun launchSafely(
        block: suspend () -> Unit,
        onError: (error: Exception) -> Unit
    ) {
        // Both block and onError run on ioContext, so postState is called off the main thread.
        scope.launch(ioContext) {
            try {
                block()
            } catch (error: Exception) {
                onError(error)
            }
        }
    }

    override fun reduce(
        action: ViewAction,
        previousState: ViewState
    ) {
        // Other actions are ignored.
        when (action) {
            is ConversationsAction.LoadPreviousMessages -> loadPreviousMessages()
            is ConversationsAction.SetEmail -> setEmail(action.email)
            is PreviousMessagesAction.LoadPreviousMessagesFrom -> {
                loadPreviousMessagesFrom(action.index)
            }
        }
    }
}
