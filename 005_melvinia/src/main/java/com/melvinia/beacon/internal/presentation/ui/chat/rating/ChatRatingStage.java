/*
 * Six stages of the chat rating flow, keyed by the rating lookup tables.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating;

public enum ChatRatingStage {
    IDLE,
    RATING,
    ADDING_FEEDBACK_COLLAPSED,
    ADDING_FEEDBACK_EXPANDED,
    RATING_SKIPPED,
    RATING_SENT
}
