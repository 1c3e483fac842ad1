/*
 * Holds the rating screen state as a serializable data class. The derived flags are computed from
 * the constructor values when an instance is built, so each copy made by the reducer recomputes
 * them.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

import com.melvinia.beacon.internal.presentation.extensions.isNotNullOrEmpty
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatAgent
import com.melvinia.beacon.ui.R
import java.io.Serializable

internal data class ChatRatingViewState(
    val statusUpdate: RatingState = RatingState.IDLE,
    val assignedAgent: ChatAgent? = null,
    val rating: RatingSentiment? = null,
    val feedback: String? = null,
    val submitButtonEnabled: Boolean = true,
    val remainingFeedbackChars: Int = 0,
    val hasReachedFeedbackMaxCountWarningThreshold: Boolean = false
) : Serializable {
    enum class RatingSentiment {
        POSITIVE, NEUTRAL, NEGATIVE
    }

    /**
     * False once the rating is sent or skipped, which also blocks canSubmit.
     */
    val awaitingRating: Boolean =
        statusUpdate != RatingState.RATING_SKIPPED
            && statusUpdate != RatingState.RATING_SENT

    /**
     * For example, RATING with rating NEUTRAL and no feedback gives true, and the same values with
     * RATING_SENT give false.
     */
    val canSubmit: Boolean =
        awaitingRating
            && (feedback.isNotNullOrEmpty() || rating != null)

    /**
     * True only when the box is expanded and the count is within the warning threshold.
     */
    val feedbackExpanded: Boolean =
        statusUpdate == RatingState.ADDING_FEEDBACK_EXPANDED
            && hasReachedFeedbackMaxCountWarningThreshold

    /**
     * A negative remaining count selects the error colour; zero or more selects the warning
     * colour.
     */
    val feedbackColorRes: Int =
        if (remainingFeedbackChars < 0) {
            R.color.hs_beacon_feedback_char_count_error_color
        } else {
            R.color.hs_beacon_feedback_char_count_warning_color
        }
}
