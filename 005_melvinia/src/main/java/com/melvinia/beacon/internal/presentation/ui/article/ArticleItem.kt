/*
 * Models each article card as one of four states keyed by articleId: loaded details with feedback
 * UI flags, loading, load error, or not found. Success derives its id from the loaded details.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import com.melvinia.beacon.internal.core.model.ArticleDetailsApi

internal sealed class ArticleItem {

    abstract val articleId: String

    data class Success(
        val detailsApi: ArticleDetailsApi,
        val feedbackInfo: ArticleFeedbackInfoUiState = ArticleFeedbackInfoUiState()
    ) : ArticleItem() {

        data class ArticleFeedbackInfoUiState(
            val hasLeftFeedBack: Boolean = false,
            val isSendingFeedback: Boolean = false,
            val errorSendingFeedback: Boolean = false,
            val ignoreError: Boolean = false
        )

        /**
         * Only hasLeftFeedBack changes and the other flags are kept. A null device flag counts as
         * false, so feedbackInfo with hasLeftFeedBack = true and a null flag yields false.
         */
        fun withDeviceFeedback(): ArticleFeedbackInfoUiState {
            val deviceFeedback = detailsApi.deviceHasLeftFeedback ?: false
            return feedbackInfo.copy(hasLeftFeedBack = deviceFeedback)
        }

        override val articleId: String
            get() = detailsApi.id
    }

    data class Loading(override val articleId: String) : ArticleItem()

    data class LoadingError(override val articleId: String) : ArticleItem()

    data class NotFound(override val articleId: String) : ArticleItem()
}
