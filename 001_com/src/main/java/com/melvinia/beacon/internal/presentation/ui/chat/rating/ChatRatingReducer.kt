/*
 * Turns rating actions into new view states and one-shot effects. reduce either copies
 * previousState with a new status or passes it to a helper. sendRating also launches the rate use
 * case in a coroutine. render emits ResetRating for sent or skipped states before reapplying them.
 * Feedback edits are checked against a 500-character cap, with a warning when 20 or fewer remain.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

import com.melvinia.beacon.core.domain.chat.rating.RateChatUseCase
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingViewState.RatingSentiment.NEGATIVE
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingViewState.RatingSentiment.NEUTRAL
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingViewState.RatingSentiment.POSITIVE
import com.melvinia.common.mvi.MviCoroutineConfig
import com.melvinia.common.mvi.MviReducer
import timber.log.Timber

internal class ChatRatingReducer(
    coroutineConfig: MviCoroutineConfig,
    private val rateChatUseCase: RateChatUseCase
) : MviReducer<ChatRatingAction, ChatRatingViewState, ChatRatingEffect>(coroutineConfig) {

    override fun getInitialState(): ChatRatingViewState {
        return ChatRatingViewState()
    }

    /**
     * Each branch copies previousState, so fields it does not set, such as the agent, the rating
     * and the feedback, carry over.
     */
    override fun reduce(action: ChatRatingAction, previousState: ChatRatingViewState) {
        when (action) {
            is ChatRatingAction.ShowRating -> applyState(
                previousState.copy(
                    statusUpdate = RatingState.RATING,
                    assignedAgent = action.assignedAgent
                )
            )
            // Any sentiment choice moves to the collapsed feedback step, so picking again only
            // replaces rating and keeps the feedback.
            ChatRatingAction.SelectPositive -> applyState(
                previousState.copy(
                    statusUpdate = RatingState.ADDING_FEEDBACK_COLLAPSED,
                    rating = POSITIVE
                )
            )
            ChatRatingAction.SelectNeutral -> applyState(
                previousState.copy(
                    statusUpdate = RatingState.ADDING_FEEDBACK_COLLAPSED,
                    rating = NEUTRAL
                )
            )
            ChatRatingAction.SelectNegative -> applyState(
                previousState.copy(
                    statusUpdate = RatingState.ADDING_FEEDBACK_COLLAPSED,
                    rating = NEGATIVE
                )
            )
            ChatRatingAction.CollapseFeedback -> applyState(
                previousState.copy(statusUpdate = RatingState.ADDING_FEEDBACK_COLLAPSED)
            )
            ChatRatingAction.ExpandFeedback -> applyState(
                previousState.copy(statusUpdate = RatingState.ADDING_FEEDBACK_EXPANDED)
            )
            ChatRatingAction.RatingSkipped -> applyState(
                previousState.copy(statusUpdate = RatingState.RATING_SKIPPED)
            )
            is ChatRatingAction.SendRating -> sendRating(previousState, action.feedback)
            ChatRatingAction.CloseRating -> closeRating(previousState)
            // Submit does not send anything itself; it either dismisses or closes, depending on
            // canSubmit.
            ChatRatingAction.SubmitRating -> dismissRating(previousState)
            ChatRatingAction.SkipRating -> skipRating(previousState)
            is ChatRatingAction.FeedbackTextChanged -> updateFeedback(
                previousState,
                action.feedback
            )
        }
    }

    /**
     * Any status other than RATING_SENT or RATING_SKIPPED is reapplied without an effect.
     */
    override fun render(viewState: ChatRatingViewState) {
        Timber.tag("RatingMotion").d("render: ${viewState.statusUpdate} | restoringState: true")

        when (viewState.statusUpdate) {
            RatingState.RATING_SENT,
            RatingState.RATING_SKIPPED -> sendEvent(ChatRatingEffect.ResetRating)
            else -> Unit
        }

        applyState(viewState)
    }

    private fun sendRating(state: ChatRatingViewState, s: String?) {
        // The trimmed text is both sent and stored, so " thanks " becomes "thanks"; null stays
        // null.
        val feedback = s?.trim()

        // The sentiment is read from the latest state when the action runs
        launchAction {
            // Throws IllegalStateException inside the coroutine if no sentiment has been chosen by
            // the time it runs.
            val sentiment = when (checkNotNull(latestState.rating)) {
                POSITIVE -> RateChatUseCase.SentimentValue.POSITIVE
                NEUTRAL -> RateChatUseCase.SentimentValue.NEUTRAL
                NEGATIVE -> RateChatUseCase.SentimentValue.NEGATIVE
            }

            rateChatUseCase.rate(sentimentValue = sentiment, feedback = feedback)
        }

        // The status moves to RATING_SENT right after launching, without waiting for rate to
        // return.
        applyState(
            state.copy(
                statusUpdate = RatingState.RATING_SENT,
                feedback = feedback
            )
        )
    }

    private fun closeRating(state: ChatRatingViewState) {
        // Only a RATING_SKIPPED status yields SkippedOutput; every other status, IDLE included,
        // yields CompletedOutput.
        val output = if (state.statusUpdate == RatingState.RATING_SKIPPED) {
            RatingOutput.SkippedOutput
        } else {
            RatingOutput.CompletedOutput
        }

        sendEvent(ChatRatingEffect.CloseRatingEffect(output))
    }

    private fun dismissRating(state: ChatRatingViewState) {
        // canSubmit is true while not sent or skipped and a rating or feedback is present, which
        // dismisses; otherwise it closes with the output chosen from the current status.
        when (state.canSubmit) {
            true -> sendEvent(ChatRatingEffect.DismissRating)
            else -> closeRating(state)
        }
    }

    private fun skipRating(state: ChatRatingViewState) {
        // The skipped copy is only used to pick SkippedOutput and is never applied, so the stored
        // status is unchanged.
        closeRating(state.copy(statusUpdate = RatingState.RATING_SKIPPED))
    }

    // Only emits a new state when the counter, the warning or the submit button changes
    private fun updateFeedback(state: ChatRatingViewState, s: String?) {
        // With 510 trimmed characters, remaining is -10, so the warning is on and submit is off;
        // with 470, remaining is 30, so there is no warning and submit is on.
        val feedback = s?.trim().orEmpty()
        val remaining = CHAR_FEEDBACK_MAX_COUNT - feedback.length
        val nearFeedbackCountLimit = remaining <= CHAR_FEEDBACK_NEAR_COUNT_LIMIT
        val enabled = remaining >= 0

        // Outside the warning zone, a count change alone emits nothing, so remainingFeedbackChars
        // can lag; the text itself is never stored here.
        if (state.hasReachedFeedbackMaxCountWarningThreshold != nearFeedbackCountLimit ||
            state.submitButtonEnabled != enabled ||
            (nearFeedbackCountLimit && state.remainingFeedbackChars != remaining)
        ) {
            applyState(
                state.copy(
                    submitButtonEnabled = enabled,
                    remainingFeedbackChars = remaining,
                    hasReachedFeedbackMaxCountWarningThreshold = nearFeedbackCountLimit
                )
            )
        }
    }

    companion object {
        private const val CHAR_FEEDBACK_MAX_COUNT = 500
        private const val CHAR_FEEDBACK_NEAR_COUNT_LIMIT = 20
    }
}
