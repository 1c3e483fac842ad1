/*
 * Registers the stored push token with the API and subscribes a conversation to pushes.
 * subscribeToConversation first registers the token when shouldRegister allows it. It subscribes
 * only once the datastore records the token as registered and the conversation id is not blank.
 * The datastore's pushTokenRegistered flag links the two steps.
 */
package com.melvinia.beacon.internal.presentation.push.fcm

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.BeaconApiClient
import com.melvinia.beacon.core.domain.push.PushSubscriber
import retrofit2.HttpException
import timber.log.Timber

internal class PushSubscriptionManager(
    private val apiClient: BeaconApiClient,
    private val datastore: BeaconDatastore
) : PushSubscriber {

    /**
     * Registration is due only for a user with an email and a non-empty token that is not yet
     * registered, so a successful registration stops repeat calls.
     */
    override fun shouldRegister(): Boolean = datastore.userHasEmail() &&
        datastore.pushToken.isNotEmpty() &&
        !datastore.pushTokenRegistered

    private fun canSubscribe(conversationId: String): Boolean = datastore.pushTokenRegistered &&
        conversationId.isNotBlank()

    override suspend fun registerPushToken() {
        val token = datastore.pushToken
        try {
            // A false result leaves the flag unset, so the next subscribe attempt tries
            // registration again.
            val isSuccess = apiClient.registerPushToken(token)
            when {
                isSuccess -> datastore.pushTokenRegistered = true
                else -> Timber.w("Push Token registration failed. Is your App ID registered with Help Scout?")
            }
        } catch (error: Throwable) {
            when (error) {
                is HttpException -> {
                    when (error.code()) {
                        401 -> Timber.w("Push Token registration failed with Auth Error. Is the user Logged in to the Beacon")
                        404 -> Timber.w("Push Token registration failed with Missing Error. Has a convo been created for this user? if not the user's record may not be saved.")
                        else -> Timber.e(error, "Http Error when registering the Push Token")
                    }
                }
                else -> Timber.e(error, "Error when registering the Push Token")
            }
            // Errors are logged by kind and then rethrown, so callers still see the failure.
            throw error
        }
    }

    override suspend fun subscribeToConversation(conversationId: String) {
        try {
            // An exception from registration is caught below, so the subscription is skipped and
            // only logged.
            if (shouldRegister()) {
                registerPushToken()
            }

            if (!canSubscribe(conversationId)) {
                return
            }

            val isSuccess = apiClient.subscribeToConversation(conversationId)

            when {
                isSuccess -> Unit // no-op
                else -> Timber.w("Warning, could not be subscribed for push notifications")
            }
        } catch (error: Exception) {
            Timber.e(
                error,
                "Error subscribing: ${error.message}. There will be no push notifications for this convo $conversationId"
            )
        }
    }
}
