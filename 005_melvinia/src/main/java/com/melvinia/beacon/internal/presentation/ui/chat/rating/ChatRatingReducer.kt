/*
 * Drives the chat rating flow. Each ChatRatingAction either posts a new ChatRatingState through
 * postState or emits a one-off ChatRatingEffect through sendEvent. The flow goes from RATING, to a
 * chosen score with collapsed or expanded feedback, to RATING_SENT or RATING_SKIPPED. Submission
 * runs as a fire-and-forget coroutine on ioContext, while the state moves to RATING_SENT at once.
 * Feedback edits only update the length counters, and only when a visible value changes. A score
 * must be selected before SendRating, because submission requires a non-null score.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

import com.melvinia.beacon.chat.init.RatingSubmitter
import com.melvinia.beacon.internal.presentation.mvi.base.BaseViewStateReducer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

internal class ChatRatingReducer(
    private val rateChatUseCase: RatingSubmitter,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseViewStateReducer<ChatRatingAction, ChatRatingState>() {

    /**
     * Passing CoroutineExceptionHandler.Key lets the coroutine machinery find this element as the
     * context's exception handler.
     */
    private val exceptionHandler: CoroutineExceptionHandler = ChatRatingExceptionHandler(CoroutineExceptionHandler.Key)

    /**
     * GlobalScope is not cancelled with any screen, so a launched submission keeps running after
     * the rating UI is gone. Its failures reach exceptionHandler.
     */
    private val scope = GlobalScope + exceptionHandler

    override fun initialState() = ChatRatingState()

    override fun reduce(action: ChatRatingAction, previousState: ChatRatingState) {
        when (action) {
            is ChatRatingAction.Rating -> {
                // Entry point: shows the rating stage for the given agent. The score is kept from
                // the previous state.
                val newState = previousState.copy(
                    stage = ChatRatingStage.RATING,
                    assignedAgent = action.assignedAgent
                )
                postState(newState)
            }
            is ChatRatingAction.PositiveRatingSelected -> {
                // Each score choice stores the score that submitRating later maps to
                // RatingSubmitter.Rating and opens the collapsed feedback stage.
                val newState = previousState.copy(
                    stage = ChatRatingStage.ADDING_FEEDBACK_COLLAPSED,
                    score = ChatRatingState.ChatRatingScore.POSITIVE
                )
                postState(newState)
            }
            is ChatRatingAction.NeutralRatingSelected -> {
                val newState = previousState.copy(
                    stage = ChatRatingStage.ADDING_FEEDBACK_COLLAPSED,
                    score = ChatRatingState.ChatRatingScore.NEUTRAL
                )
                postState(newState)
            }
            is ChatRatingAction.NegativeRatingSelected -> {
                val newState = previousState.copy(
                    stage = ChatRatingStage.ADDING_FEEDBACK_COLLAPSED,
                    score = ChatRatingState.ChatRatingScore.NEGATIVE
                )
                postState(newState)
            }
            is ChatRatingAction.FeedbackCollapsed -> {
                val newState = previousState.copy(
                    stage = ChatRatingStage.ADDING_FEEDBACK_COLLAPSED
                )
                postState(newState)
            }
            is ChatRatingAction.FeedbackExpanded -> {
                val newState = previousState.copy(
                    stage = ChatRatingStage.ADDING_FEEDBACK_EXPANDED
                )
                postState(newState)
            }
            is ChatRatingAction.RatingSkipped -> {
                // Only records the skipped stage. RatingDone then maps it to
                // ChatRatingOutput.Skipped.
                val newState = previousState.copy(
                    stage = ChatRatingStage.RATING_SKIPPED
                )
                postState(newState)
            }
            is ChatRatingAction.SendRating -> submitRating(
                previousState,
                action.feedback
            )
            ChatRatingAction.RatingDone -> {
                closeWithOutput(
                    previousState
                )
            }
            ChatRatingAction.DismissRequested -> {
                dismissOrClose(
                    previousState
                )
            }
            ChatRatingAction.SkipRequested -> {
                skipRating(
                    previousState
                )
            }
            is ChatRatingAction.FeedbackTextChanged -> {
                updateFeedbackLength(
                    previousState,
                    action.feedback
                )
            }
            ChatRatingAction.CloseRequested -> {
                dispatchCloseIfRated(
                    previousState
                )
            }
        }
    }

    /**
     * CloseRating is sent only while the rating is in progress. In RATING_SENT, RATING_SKIPPED or
     * any other stage, CloseRequested does nothing.
     */
    private fun dispatchCloseIfRated(state: ChatRatingState) {
        when (state.stage) {
            ChatRatingStage.ADDING_FEEDBACK_EXPANDED,
            ChatRatingStage.ADDING_FEEDBACK_COLLAPSED,
            ChatRatingStage.RATING -> sendEvent(ChatRatingEffect.CloseRating)
            else -> {}
        }
    }

    private fun submitRating(
        state: ChatRatingState,
        feedback: String?
    ) {
        // Trimmed once, so the submitted text and the stored feedback match. Null feedback stays
        // null.
        val sanitizedFeedback = feedback?.trim()
        // If the score is still null, checkNotNull throws IllegalStateException. The handler logs
        // it, and nothing is submitted.
        scope.launch(ioContext) {
            // The score is read from the reducer's state at the time the coroutine runs
            val score = when (checkNotNull(currentState.score)) {
                ChatRatingState.ChatRatingScore.POSITIVE -> RatingSubmitter.Rating.POSITIVE
                ChatRatingState.ChatRatingScore.NEUTRAL -> RatingSubmitter.Rating.NEUTRAL
                ChatRatingState.ChatRatingScore.NEGATIVE -> RatingSubmitter.Rating.NEGATIVE
            }
            rateChatUseCase.submitRating(score, sanitizedFeedback)
        }
        // Posted right after launching, without waiting for the submission, so the UI shows
        // RATING_SENT even if the request later fails.
        val newState = state.copy(
            stage = ChatRatingStage.RATING_SENT,
            feedback = sanitizedFeedback
        )
        postState(newState)
    }

    private fun closeWithOutput(state: ChatRatingState) {
        // Only RATING_SKIPPED yields Skipped. Every other stage, including RATING with no score,
        // yields Submitted.
        val output = when (state.stage) {
            ChatRatingStage.RATING_SKIPPED -> ChatRatingOutput.Skipped
            else -> ChatRatingOutput.Submitted
        }
        sendEvent(ChatRatingEffect.Close(output))
    }

    private fun dismissOrClose(state: ChatRatingState) {
        // A completed rating is dismissed without output. Otherwise it closes with the output
        // chosen from the stage.
        if (state.isRatingCompleted) {
            sendEvent(ChatRatingEffect.Dismiss)
        } else {
            closeWithOutput(state)
        }
    }

    private fun skipRating(state: ChatRatingState) {
        // This copy is never posted. It only makes closeWithOutput pick Skipped, so skipping
        // closes straight away.
        val newState = state.copy(stage = ChatRatingStage.RATING_SKIPPED)
        closeWithOutput(newState)
    }

    private fun updateFeedbackLength(
        state: ChatRatingState,
        feedback: String?
    ) {
        // The length is counted after trimming, and null counts as 0. A 485-character entry gives
        // remaining 15, so it is within the limit and near the limit. A 510-character entry gives
        // remaining -10, so it is over the limit and near the limit. A 5-character entry gives
        // remaining 495, so it is not near the limit. The feedback text itself is not stored here.
        val feedbackSize = feedback?.trim()?.length ?: 0
        val isWithinLimit = feedbackSize <= FEEDBACK_MAX_SIZE
        val charactersRemaining = FEEDBACK_MAX_SIZE - feedbackSize
        val isNearLimit = charactersRemaining <= FEEDBACK_BARRIER_SIZE
        // A new state is posted only when a flag flips, or when the count changes while near the
        // limit. Far from the limit, typing posts nothing.
        if (state.isNearLimit != isNearLimit ||
            state.isWithinLimit != isWithinLimit ||
            isNearLimit && state.charactersRemaining != charactersRemaining
        ) {
            postState(
                state.copy(
                    isWithinLimit = isWithinLimit,
                    charactersRemaining = charactersRemaining,
                    isNearLimit = isNearLimit
                )
            )
        }
    }

    companion object {
        /**
         * The maximum trimmed feedback length. The counter is treated as near the limit once 20 or
         * fewer characters remain.
         */
        private const val FEEDBACK_MAX_SIZE = 500
        private const val FEEDBACK_BARRIER_SIZE = 20
    }
}
