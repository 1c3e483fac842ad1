/*
 * Payload type the adapter uses to update only an article's feedback area.
 */
package com.melvinia.beacon.internal.presentation.ui.article

internal sealed class FeedbackAction {
    data class FeedbackUpdate(val feedbackInfo: ArticleItem.Success.ArticleFeedbackInfoUiState) : FeedbackAction()
}
