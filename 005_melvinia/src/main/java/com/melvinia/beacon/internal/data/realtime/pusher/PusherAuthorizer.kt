/*
 * Acts as the Pusher client's Authorizer: authorize passes the channel and socket id to
 * PusherAuthenticator and returns the token on success. On error it records the channel and throws
 * AuthorizationFailureException. hasAuthErrorOccurred reports whether anything has been recorded
 * since the last reset.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.chat.events.PusherAuthenticator
import com.pusher.client.AuthorizationFailureException
import com.pusher.client.Authorizer

import timber.log.Timber

/**
 * Gets Pusher channel auth tokens through the blocking PusherAuthenticator and records each channel that
 * failed, until resetAuthErrorFlags is called.
 */
internal class PusherAuthorizer(
    private val pusherAuthenticator: PusherAuthenticator
) : Authorizer {

    // Channels for which fetching an auth token failed
    private val authErrors = mutableListOf<String>()

    private fun addAuthErrorFlagIfNeeded(channelName: String?) {
        // Null or empty names are not recorded, so a failure for them leaves hasAuthErrorOccurred
        // unchanged.
        if (!channelName.isNullOrEmpty()) {
            Timber.i("failed to get authToken for $channelName")
            // Duplicates are kept, so each repeated failure for one channel adds another entry.
            authErrors.add(channelName)
        }
    }

    fun hasAuthErrorOccurred(): Boolean {
        return authErrors.isNotEmpty()
    }

    @Throws(AuthorizationFailureException::class)
    override fun authorize(channelName: String?, socketId: String?): String {
        return when (
            val result = pusherAuthenticator.authenticate(
                channelName,
                socketId
            )
        ) {
            is PusherAuthenticator.AuthResult.Success -> result.token
            is PusherAuthenticator.AuthResult.Error -> {
                // The channel is recorded before throwing, so the record exists even though the
                // exception propagates to the Pusher client.
                addAuthErrorFlagIfNeeded(channelName)
                throw AuthorizationFailureException(result.message)
            }
        }
    }

    fun resetAuthErrorFlags() {
        authErrors.clear()
    }
}
