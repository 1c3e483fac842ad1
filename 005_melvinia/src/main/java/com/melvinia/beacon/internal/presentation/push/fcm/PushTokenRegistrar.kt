/*
 * Registers a push token with BeaconService, with BeaconDatastore flags choosing the path.
 * registerPushToken calls unregisterPushToken first when isRegistered holds, then calls
 * checkStatus only if isTokenValid passes. unregisterPushToken sends the stored token to
 * isChatActive and sets pushTokenRegistered to true on a true answer, so one call changes which
 * branches the next takes.
 */
package com.melvinia.beacon.internal.presentation.push.fcm

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.BeaconService
import com.melvinia.beacon.internal.presentation.push.PushTokenRepository
import retrofit2.HttpException
import timber.log.Timber

internal class PushTokenRegistrar(
  private val apiClient: BeaconService,
  private val datastore: BeaconDatastore
) : PushTokenRepository {

  private fun isTokenValid(token: String): Boolean {
    // Passes only when the datastore flag is already true and the token has a non-whitespace
    // character; for example, "  " fails.
    return datastore.pushTokenRegistered && token.isBlank().not()
  }

  override fun isRegistered(): Boolean {
    return datastore.userHasEmail()
      && datastore.pushToken.isNotEmpty()
      && datastore.pushTokenRegistered.not()
  }

  override suspend fun registerPushToken(token: String) {
    try {
      if (isRegistered()) {
        unregisterPushToken()
      }

      if (isTokenValid(token).not()) return

      val subscribed = apiClient.checkStatus(token)
      if (!subscribed) {
        Timber.w("Warning, could not be subscribed for push notifications")
        return
      }
    } catch (e: Exception) {
      Timber.e(
        e,
        "Error subscribing: ${e.message}. There will be no push notifications for this convo $token"
      )
    }
  }

  override suspend fun unregisterPushToken() {
    val token = datastore.pushToken
    try {
      val subscribed = apiClient.isChatActive(token)
      if (!subscribed) {
        Timber.w("Push Token registration failed. Is your App ID registered with Acme Desk?")
      } else {
        datastore.pushTokenRegistered = true
      }
    } catch (e: Throwable) {
      if (e is HttpException) {
        when (e.code()) {
          401 ->
            Timber.w(
              "Push Token registration failed with Auth Error. Is the user Logged in to the Beacon"
            )
          404 ->
            Timber.w(
              "Push Token registration failed with Missing Error. Has a convo been created for this user?" +
                " if not the user's record may not be saved."
            )
          else -> Timber.e(e, "Http Error when registering the Push Token")
        }
      } else {
        Timber.e(e, "Error when registering the Push Token")
      }

      // Rethrown after logging so the caller sees the failure; registerPushToken catches it only
      // if it is an Exception.
      throw e
    }
  }
}
