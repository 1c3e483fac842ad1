/*
 * Holds two lookup tables for the rating screens: one turns a ChatRatingStage ordinal into a case
 * number, the other does the same for ChatRatingState.FeedbackSentiment. Both are filled once at
 * class load and read by index, with unassigned slots left at 0.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating;

public final class RatingSwitchMap {
    public static final int[] $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$ChatRatingStage;
    public static final int[] $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$RatingView$Rating;

    static {
        // The numbering does not follow declaration order at the end: RATING_SKIPPED has ordinal 4
        // (IDLE 0, RATING 1, the two feedback stages 2 and 3), yet its slot holds 6, while
        // RATING_SENT at ordinal 5 holds 5.
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$ChatRatingStage = new int[ChatRatingStage.values().length];
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$ChatRatingStage[ChatRatingStage.IDLE.ordinal()] = 1;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$ChatRatingStage[ChatRatingStage.RATING.ordinal()] = 2;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$ChatRatingStage[ChatRatingStage.ADDING_FEEDBACK_COLLAPSED.ordinal()] = 3;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$ChatRatingStage[ChatRatingStage.ADDING_FEEDBACK_EXPANDED.ordinal()] = 4;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$ChatRatingStage[ChatRatingStage.RATING_SENT.ordinal()] = 5;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$ChatRatingStage[ChatRatingStage.RATING_SKIPPED.ordinal()] = 6;
        // Despite the RatingView$Rating field name, this table is sized and indexed by
        // FeedbackSentiment; POSITIVE, NEUTRAL and NEGATIVE get 1, 2 and 3.
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$RatingView$Rating = new int[ChatRatingState.FeedbackSentiment.values().length];
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$RatingView$Rating[ChatRatingState.FeedbackSentiment.POSITIVE.ordinal()] = 1;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$RatingView$Rating[ChatRatingState.FeedbackSentiment.NEUTRAL.ordinal()] = 2;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$RatingView$Rating[ChatRatingState.FeedbackSentiment.NEGATIVE.ordinal()] = 3;
    }
}
