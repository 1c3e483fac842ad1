package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.core.domain.usecase.chat.realtime.RealtimeAuthBlockingUseCase
import com.pusher.client.AuthorizationFailureException
import com.pusher.client.Authorizer

import timber.log.Timber

/**
 * Gets Pusher channel auth tokens through a blocking use case and records each channel that
 * failed, until resetAuthErrorFlags is called.
 */
internal class PusherAuthorizer(
    private val realtimeAuthBlockingUseCase: RealtimeAuthBlockingUseCase
) : Authorizer {

    // Channels for which fetching an auth token failed
    private val authErrors = mutableListOf<String>()

    private fun addAuthErrorFlagIfNeeded(channelName: String?) {
        // A failure without a channel name still throws but is not recorded, so
        // hasAuthErrorOccurred ignores it.
        if (!channelName.isNullOrEmpty()) {
            Timber.i("failed to get authToken for $channelName")
            authErrors.add(channelName)
        }
    }

    fun hasAuthErrorOccurred(): Boolean {
        return authErrors.isNotEmpty()
    }

    @Throws(AuthorizationFailureException::class)
    override fun authorize(channelName: String?, socketId: String?): String {
        return when (
            val result = realtimeAuthBlockingUseCase.execute(
                channelName,
                socketId
            )
        ) {
            is RealtimeAuthBlockingUseCase.Result.Success -> result.token
            is RealtimeAuthBlockingUseCase.Result.Failure -> {
                addAuthErrorFlagIfNeeded(channelName)
                // The exception is how the Pusher client learns that authorization failed.
                throw AuthorizationFailureException(result.message)
            }
        }
    }

    fun resetAuthErrorFlags() {
        authErrors.clear()
    }
}
