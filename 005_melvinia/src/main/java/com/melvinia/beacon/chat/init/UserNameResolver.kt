/*
 * Resolves the user name: a session token for the stored name (null sent as empty) when an email
 * exists, otherwise the device id.
 */
package com.melvinia.beacon.chat.init

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.BeaconService

internal class UserNameResolver(
    private val apiClient: BeaconService,
    private val datastore: BeaconDatastore
) {

    suspend fun resolveUserName(): String = if (datastore.userHasEmail()) {
        apiClient.getSessionToken(datastore.name.orEmpty())
    } else {
        apiClient.getDeviceId()
    }
}
