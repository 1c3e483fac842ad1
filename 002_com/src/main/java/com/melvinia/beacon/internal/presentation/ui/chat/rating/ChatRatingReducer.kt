/*
 * Turns rating panel actions into new ChatRatingState values or one-off ChatRatingEvents. Picking
 * a sentiment records it and moves to collapsed feedback. SendRating then submits that sentiment
 * with trimmed feedback on a background scope and marks the phase as sent. CloseRating,
 * RequestClose and SkipFeedback all end in closeRating, which reports Skipped only for the skipped
 * phase. Feedback edits recompute the remaining characters and post only at limit boundaries.
 * Restored open phases re-emit RestoreRating.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

import com.melvinia.beacon.chat.init.RatingSubmitter
import com.melvinia.beacon.internal.presentation.mvi.base.BaseViewStateReducer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlin.coroutines.CoroutineContext
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingStage as RatingPhase

internal class ChatRatingReducer(
    private val rateChatUseCase: RatingSubmitter,
    ioContext: CoroutineContext = Dispatchers.IO
) : BaseViewStateReducer<ChatRatingAction, ChatRatingState, ChatRatingEvent>() {

    /**
     * Not tied to the screen, so a rating sent just before the chat screen closes still goes out.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioContext)

    override fun initialState(): ChatRatingState = ChatRatingState()

    /**
     * A state restored from a saved bundle goes through onRestoreViewState.
     */
    override fun pushStateImmediate(viewState: ChatRatingState, restoring: Boolean) {
        // Only restored states go through onRestoreViewState, which still ends by pushing the
        // state itself.
        if (restoring) {
            onRestoreViewState(viewState)
        } else {
            super.pushStateImmediate(viewState, restoring)
        }
    }

    override fun reduce(
        action: ChatRatingAction,
        previousState: ChatRatingState
    ) {
        when (action) {
            is ChatRatingAction.Rating -> {
                // Keeps any sentiment, feedback and limit fields already in the state; only the
                // phase and the agent change.
                postState(previousState.copy(
                    phase = RatingPhase.RATING,
                    assignedAgent = action.assignedAgent,
                ))
            }
            is ChatRatingAction.ExpandFeedback -> {
                postState(previousState.copy(
                    phase = RatingPhase.ADDING_FEEDBACK_EXPANDED
                ))
            }
            is ChatRatingAction.CollapseFeedback -> {
                postState(previousState.copy(
                    phase = RatingPhase.ADDING_FEEDBACK_COLLAPSED,
                ))
            }
            is ChatRatingAction.RatePositive -> {
                // Each sentiment choice resets the phase to collapsed feedback, even if the field
                // was expanded.
                postState(previousState.copy(
                    phase = RatingPhase.ADDING_FEEDBACK_COLLAPSED,
                    feedbackSentiment = ChatRatingState.FeedbackSentiment.POSITIVE
                ))
            }
            is ChatRatingAction.RateNeutral -> {
                postState(previousState.copy(
                    phase = RatingPhase.ADDING_FEEDBACK_COLLAPSED,
                    feedbackSentiment = ChatRatingState.FeedbackSentiment.NEUTRAL
                ))
            }
            is ChatRatingAction.RateNegative -> {
                postState(previousState.copy(
                    phase = RatingPhase.ADDING_FEEDBACK_COLLAPSED,
                    feedbackSentiment = ChatRatingState.FeedbackSentiment.NEGATIVE
                ))
            }
            is ChatRatingAction.SkipRating -> {
                // Skipping changes only the phase here; the Skipped output is reported later, when
                // CloseRating reads this phase.
                postState(previousState.copy(
                    phase = RatingPhase.RATING_SKIPPED,
                ))
            }
            is ChatRatingAction.SendRating -> {
                sendRating(previousState, action.feedback)
            }
            is ChatRatingAction.CloseRating -> {
                closeRating(previousState)
            }
            is ChatRatingAction.RequestClose -> {
                dismissRating(previousState)
            }
            is ChatRatingAction.SkipFeedback -> {
                skipRating(previousState)
            }
            is ChatRatingAction.FeedbackTextChanged -> {
                updateFeedbackLength(previousState, action.feedback)
            }
        }
    }

    private fun onRestoreViewState(viewState: ChatRatingState) {
        Timber.tag("RatingMotion").d("render: ${viewState.phase} | restoringState: true")

        // Phases where the panel is still shown get RestoreRating so the view re-adds it; any
        // other phase only has its state restored.
        when (viewState.phase) {
            RatingPhase.RATING,
            RatingPhase.ADDING_FEEDBACK_COLLAPSED,
            RatingPhase.ADDING_FEEDBACK_EXPANDED -> {
                postEvent(ChatRatingEvent.RestoreRating)
            }
            else -> {
                // no-op
            }
        }

        // Always restore the state
        super.pushStateImmediate(viewState, true)
    }

    private fun sendRating(
        previousState: ChatRatingState,
        feedback: String?
    ) {
        // Trimmed once, so the submitted text and the stored feedback match.
        val trimmedFeedback = feedback?.trim()
        // Reads the live state rather than previousState; checkNotNull throws
        // IllegalStateException if no sentiment was chosen before sending.
        val sentiment = checkNotNull(currentState().feedbackSentiment)
        // The sent phase below is posted without waiting for this submission, and SupervisorJob
        // keeps one failed submission from cancelling later ones.
        scope.launch {
            rateChatUseCase.submitRating(
                when (sentiment) {
                    ChatRatingState.FeedbackSentiment.POSITIVE -> RatingSubmitter.Rating.POSITIVE
                    ChatRatingState.FeedbackSentiment.NEUTRAL -> RatingSubmitter.Rating.NEUTRAL
                    ChatRatingState.FeedbackSentiment.NEGATIVE -> RatingSubmitter.Rating.NEGATIVE
                },
                trimmedFeedback
            )
        }
        postState(previousState.copy(
            phase = RatingPhase.RATING_SENT,
            feedback = trimmedFeedback
        ))
    }

    private fun closeRating(previousState: ChatRatingState) {
        // Any phase other than RATING_SKIPPED, including RATING_SENT or even RATING, counts as
        // Completed.
        val output = when (previousState.phase) {
            RatingPhase.RATING_SKIPPED -> RatingOutput.Skipped
            else -> RatingOutput.Completed
        }
        postEvent(ChatRatingEvent.Close(output))
    }

    private fun dismissRating(previousState: ChatRatingState) {
        // isDismissable comes from the state; when it is false, the request is handled like
        // CloseRating.
        if (previousState.isDismissable) {
            postEvent(ChatRatingEvent.Dismiss)
        } else {
            // Not dismissable, so close the rating instead
            closeRating(previousState)
        }
    }

    /**
     * The skipped copy is never posted; it only makes closeRating emit Close(Skipped).
     */
    private fun skipRating(previousState: ChatRatingState) {
        // Close the rating as skipped
        // The sentiment chosen remains the same
        closeRating(previousState.copy(
            phase = RatingPhase.RATING_SKIPPED
        ))
    }

    private fun updateFeedbackLength(
        previousState: ChatRatingState,
        feedback: String?,
    ) {
        // Null counts as empty, and surrounding whitespace uses up no characters.
        val feedbackTrimmed = (feedback?.trim() ?: "")

        // Goes negative once the trimmed text is longer than FEEDBACK_MAX_LENGTH.
        val remainingCharacters = ChatRatingState.FEEDBACK_MAX_LENGTH - feedbackTrimmed.length
        // Near the limit means 20 or fewer remaining, negative counts included; for example, 21
        // remaining gives false and 20 gives true.
        val newIsNearLimit = FEEDBACK_NEAR_LIMIT >= remainingCharacters
        val newIsWithinLimit = remainingCharacters >= 0

        // Optimize to not spam state unless the state changes at certain boundaries
        if (
            previousState.isNearLimit != newIsNearLimit ||
            previousState.isWithinLimit != newIsWithinLimit ||
            (newIsNearLimit && previousState.remainingCharacters != remainingCharacters)
        ) {
            // Far from the limit, edits that flip no flag post nothing, for example going from 50
            // to 49 remaining; near it, every change in the count posts so the counter stays
            // current.
            postState(previousState.copy(
                isWithinLimit = newIsWithinLimit,
                isNearLimit = newIsNearLimit,
                remainingCharacters = remainingCharacters,
            ))
        }
    }

    private companion object {
        /**
         * Threshold of remaining characters at or below which isNearLimit becomes true.
         */
        const val FEEDBACK_NEAR_LIMIT = 20
    }
}
