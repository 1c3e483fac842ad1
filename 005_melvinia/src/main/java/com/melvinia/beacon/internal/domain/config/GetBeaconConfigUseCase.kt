/*
 * Picks the Beacon screen to open from the fetched configuration, or returns an error state.
 * invoke loads the config, may identify a secure-auth customer through the API client, then opens
 * suggestions when docs are enabled, or else the messaging view chosen by returnViewState;
 * anything thrown becomes an error state.
 */
package com.melvinia.beacon.internal.domain.config

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.BeaconUser
import com.melvinia.beacon.internal.api.RemoteApiClient
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.data.InternalRepository
import com.melvinia.beacon.internal.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.store.BeaconViewState
import com.melvinia.beacon.internal.store.ConfigViewState

internal class GetBeaconConfigUseCase(
    private val datastore: BeaconDatastore,
    private val repository: InternalRepository,
    private val apiClient: RemoteApiClient
) {
    suspend operator fun invoke(): BeaconViewState {
        return try {
            val config = repository.getBeaconConfig()
            // This runs before the view is chosen, so a throwing identify call also ends in an
            // error state.
            identifyCustomer(config)

            // Docs win: a config with both docs and messaging enabled opens suggestions.
            when {
                config.docsEnabled -> ConfigViewState.Suggestions
                config.messagingEnabled -> returnViewState()
                else -> {
                    BeaconViewState.Error(
                        IllegalStateException("Beacon is not properly configured, Docs or Messaging must be enabled. Please, check your Beacon's configuration")
                    )
                }
            }
        } catch (e: Throwable) {
            BeaconViewState.Error(e)
        }
    }

    internal suspend fun returnViewState(): ConfigViewState {
        return if (datastore.isLoggedIn()) {
            val conversationsCount = repository.getConversationsCount()
            // Only a positive count shows previous messages; zero falls through to a new message.
            if (conversationsCount > 0) {
                ConfigViewState.PreviousMessages
            } else {
                ConfigViewState.Message
            }
        } else {
            ConfigViewState.Message
        }
    }

    internal suspend fun identifyCustomer(config: BeaconConfig) {
        // Secure auth with both a non-empty signature and a non-empty name is needed, otherwise
        // shouldIdentifyCustomer is left unchanged.
        if (config.messaging.authType == BeaconAuthType.secure && arePreferencesValid()) {
            // The flag becomes true only for NOT_CREATED; any other status sets it false.
            datastore.beaconUser.also { beaconUser: BeaconUser ->
                datastore.shouldIdentifyCustomer =
                    apiClient.identifyCustomer(beaconUser) == BeaconCustomerStatus.NOT_CREATED
            }
        }
    }

    private fun arePreferencesValid(): Boolean {
        return datastore.signature.isNotEmpty() && datastore.name.isNotEmpty()
    }
}
