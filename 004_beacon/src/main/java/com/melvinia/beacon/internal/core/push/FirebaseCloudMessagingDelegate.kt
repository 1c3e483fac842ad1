/*
 * Registers the stored push token with the API client, but only when the datastore reports a
 * logged-in user and a non-empty token; otherwise it just logs why it skipped. The request runs in
 * a coroutine launched on the UI dispatcher, and any failure is caught and logged rather than
 * passed to the caller.
 */
package com.melvinia.beacon.internal.core.push

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.api.CoreApiClient
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch
import retrofit2.HttpException
import timber.log.Timber

internal class FirebaseCloudMessagingDelegate(
        private val apiClient: CoreApiClient,
        private val datastore: BeaconDatastore
) : PushNotificationsDelegate {

    override fun registerPushToken() {
        if (datastore.isLoggedIn && datastore.pushToken.isNotEmpty()) {
            launch(UI) {
                // Reads the token once, so the request uses the value present when the coroutine
                // starts.
                val pushTokenValue: String = datastore.pushToken

                val registration = async {
                    try {
                        val registered = apiClient.registerPushToken(pushTokenValue)

                        // A false result is a refusal without an exception, so it is only logged
                        // as a warning.
                        if (!registered) {
                            Timber.w("Push Token registration failed. Is your App ID registered with Help Scout?")
                        }
                    } catch (e: Throwable) {
                        // A 401 is logged as a warning, while other HTTP codes and non-HTTP errors
                        // are logged as errors.
                        when (e) {
                            is HttpException -> when (e.code()) {
                                401 -> Timber.w("Push Token registration failed with Auth Error. Is the user Logged in to the Beacon")
                                else -> Timber.e(e, "Http Error when registering the Push Token")
                            }
                            else -> Timber.e(e, "Error when registering the Push Token")
                        }
                    }
                }
                // Suspends until the request finishes, and because the block catches every
                // Throwable, nothing is rethrown here.
                registration.await()
            }
        } else {
            Timber.d("Beacon must be logged in and have push token to register for push notifications. Beacon Logged in: ${datastore.isLoggedIn}, Push Token available: ${datastore.pushToken.isNotEmpty()}")
        }
    }
}
