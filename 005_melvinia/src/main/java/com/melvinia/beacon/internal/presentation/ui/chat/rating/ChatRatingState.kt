package com.melvinia.beacon.internal.presentation.ui.chat.rating

import com.melvinia.beacon.internal.presentation.ui.chat.model.AuthorUi
import com.melvinia.beacon.ui.R
import java.io.Serializable

/**
 * State of the chat rating panel. The derived values in the body follow the fields, so every copy
 * recomputes them.
 */
internal data class ChatRatingState(
    val phase: ChatRatingStage = ChatRatingStage.IDLE,
    val assignedAgent: AuthorUi? = null,
    val feedbackSentiment: FeedbackSentiment? = null,
    val feedback: String? = null,
    val isWithinLimit: Boolean = true,
    val isNearLimit: Boolean = false,
    val remainingCharacters: Int = FEEDBACK_MAX_LENGTH
) : Serializable {

    enum class FeedbackSentiment {
        POSITIVE, NEUTRAL, NEGATIVE
    }

    /**
     * A picked sentiment that wasn't sent yet would be lost, so closing asks first.
     */
    val isDismissable: Boolean
        get() = feedbackSentiment != null &&
            (phase == ChatRatingStage.ADDING_FEEDBACK_COLLAPSED || phase == ChatRatingStage.ADDING_FEEDBACK_EXPANDED)

    val doneEnabled: Boolean
        get() = feedbackSentiment != null && isWithinLimit

    val characterCount: Int
        get() = remainingCharacters

    /**
     * The count turns to the error colour once the feedback is over the limit.
     */
    val tintColorRes: Int
        get() = if (isWithinLimit) {
            R.color.hs_beacon_feedback_char_count_warning_color
        } else {
            R.color.hs_beacon_feedback_char_count_error_color
        }

    /**
     * The count shows only while the feedback is being written and is near the limit.
     */
    val feedbackVisible: Boolean
        get() = phase == ChatRatingStage.ADDING_FEEDBACK_EXPANDED && isNearLimit

    companion object {
        const val FEEDBACK_MAX_LENGTH = 500
    }
}
