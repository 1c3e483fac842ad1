/*
 * Sends a rating's numeric value and an optional chat id to the remote source. It returns Success
 * when rateChat returns and an Error holding the throwable otherwise.
 */
package com.melvinia.beacon.chat.init

import com.melvinia.beacon.internal.data.remote.chat.ChatRemoteSource

internal class RatingSubmitter(
    private val chatApiClient: ChatRemoteSource
) {

    suspend fun submitRating(rating: Rating, chatId: String?): Result {
        return try {
            chatApiClient.rateChat(rating.value, chatId)
            Result.Success
        } catch (error: Throwable) {
            Result.Error(error)
        }
    }

    enum class Rating(val value: Int) {
        POSITIVE(1),
        NEUTRAL(2),
        NEGATIVE(3)
    }

    sealed class Result {
        object Success : Result()
        data class Error(val error: Throwable) : Result()
    }
}
