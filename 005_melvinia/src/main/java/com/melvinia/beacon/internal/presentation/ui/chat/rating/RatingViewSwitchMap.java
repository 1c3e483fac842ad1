/*
 * Holds the rating screen's own pair of lookup tables over ChatRatingStage and FeedbackSentiment
 * ordinals, built once at class load. Its stage numbering differs from RatingSwitchMap's, so a
 * case number from one table means nothing in the other.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating;

public final class RatingViewSwitchMap {
    public static final int[] $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$ChatRatingStage;
    public static final int[] $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$RatingView$Rating;

    static {
        // RATING is numbered 1 here and IDLE 4: IDLE has ordinal 0, so slot 0 holds 4, then
        // RATING_SKIPPED (ordinal 4) holds 5 and RATING_SENT (ordinal 5) holds 6.
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$ChatRatingStage = new int[ChatRatingStage.values().length];
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$ChatRatingStage[ChatRatingStage.RATING.ordinal()] = 1;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$ChatRatingStage[ChatRatingStage.ADDING_FEEDBACK_COLLAPSED.ordinal()] = 2;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$ChatRatingStage[ChatRatingStage.ADDING_FEEDBACK_EXPANDED.ordinal()] = 3;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$ChatRatingStage[ChatRatingStage.IDLE.ordinal()] = 4;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$ChatRatingStage[ChatRatingStage.RATING_SKIPPED.ordinal()] = 5;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$ChatRatingStage[ChatRatingStage.RATING_SENT.ordinal()] = 6;
        // Same sentiment numbering as in RatingSwitchMap: POSITIVE 1, NEUTRAL 2, NEGATIVE 3; the
        // field name refers to RatingView$Rating, but the indices come from FeedbackSentiment.
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$RatingView$Rating = new int[ChatRatingState.FeedbackSentiment.values().length];
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$RatingView$Rating[ChatRatingState.FeedbackSentiment.POSITIVE.ordinal()] = 1;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$RatingView$Rating[ChatRatingState.FeedbackSentiment.NEUTRAL.ordinal()] = 2;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$rating$RatingView$Rating[ChatRatingState.FeedbackSentiment.NEGATIVE.ordinal()] = 3;
    }
}
