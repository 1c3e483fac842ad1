/*
 * Provides Pusher channel auth by running RealtimeAuthUseCase synchronously inside authorize. On
 * success the returned token goes back to the Pusher client. On failure the channel name is
 * recorded and an AuthorizationFailureException carrying the use case's error is thrown.
 * hasFailedTokens and clearFailedTokens let the owner check and reset that record.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.common.domain.usecase.chat.realtime.RealtimeAuthUseCase
import com.pusher.client.AuthorizationFailureException
import com.pusher.client.Authorizer
import timber.log.Timber

internal class PusherAuthorizer(
    private val realtimeAuthBlockingUseCase: RealtimeAuthUseCase
) : Authorizer {

    /**
     * Holds channel names of failed authorizations, not tokens, and keeps duplicates.
     */
    private val failedTokens = ArrayList<String>()

    private fun recordFailedToken(token: String?) {
        // Null or empty channel names are skipped, so a failure for a null channel leaves
        // hasFailedTokens false.
        if (!token.isNullOrEmpty()) {
            Timber.i("failed to get authToken for $token")
            failedTokens.add(token)
        }
    }

    fun hasFailedTokens(): Boolean {
        return failedTokens.isNotEmpty()
    }

    fun clearFailedTokens() {
        failedTokens.clear()
    }

    @Throws(AuthorizationFailureException::class)
    override fun authorize(channelName: String?, socketId: String?): String {
        return when (val result = realtimeAuthBlockingUseCase.execute(channelName, socketId)) {
            is RealtimeAuthUseCase.AuthResult.AuthSuccess -> result.token
            is RealtimeAuthUseCase.AuthResult.AuthFailure -> {
                // The failure is recorded before throwing, because the throw ends this call.
                recordFailedToken(channelName)
                throw AuthorizationFailureException(result.error)
            }
        }
    }
}
