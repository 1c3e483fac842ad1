/*
 * Sends a positive or negative rating for an article through BeaconApi and reports the outcome as
 * a sealed SubmitResult rather than an exception. The Rating subtype picks the API enum value, and
 * the article id is passed alongside the body. Any failure is caught: HTTP 409 maps to Conflict,
 * and anything else maps to Failure.
 */
package com.melvinia.beacon.article.usecase

import com.melvinia.beacon.api.BeaconApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.presentation.extensions.is409
import retrofit2.HttpException

internal class SubmitArticleFeedback(private val repository: BeaconApi) {

    sealed class Rating {
        abstract val articleId: String

        data class Positive(override val articleId: String) : Rating()
        data class Negative(override val articleId: String) : Rating()
    }

    sealed class SubmitResult {
        object Success : SubmitResult()
        object Conflict : SubmitResult()
        object Failure : SubmitResult()
    }

    suspend fun submitFeedback(feedback: Rating): SubmitResult {
        return try {
            val feedbackRating = when (feedback) {
                is Rating.Positive -> ArticleFeedbackBodyApi.ArticleFeedbackRatingApi.POSITIVE
                is Rating.Negative -> ArticleFeedbackBodyApi.ArticleFeedbackRatingApi.NEGATIVE
            }

            repository.submitArticleFeedback(
                feedback.articleId,
                ArticleFeedbackBodyApi(feedbackRating)
            )
            SubmitResult.Success
        } catch (exception: Exception) {
            mapToResult(exception)
        }
    }

    private fun mapToResult(exception: Exception) =
        if (exception is HttpException && exception.is409) {
            SubmitResult.Conflict
        } else {
            SubmitResult.Failure
        }
}
