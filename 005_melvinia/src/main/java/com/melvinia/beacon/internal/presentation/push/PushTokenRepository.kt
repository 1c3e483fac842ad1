package com.melvinia.beacon.internal.presentation.push

/**
 * Registers the host app's push token with the help-desk API and subscribes the device to push
 * notifications of a conversation.
 */
internal interface PushTokenRepository {

    /**
     * True while the token still has to be registered (a user with an email, a token, and no
     * registration yet).
     */
    fun isRegistered(): Boolean

    /**
     * Registers the token first when needed, then subscribes this device to the conversation's
     * push notifications.
     */
    suspend fun registerPushToken(token: String)

    /**
     * Registers the stored push token.
     */
    suspend fun unregisterPushToken()
}
