/*
 * Checks whether the stored user already exists as a customer. It skips the request when there is
 * no email or the datastore flag is off, and clears the flag once the customer exists. A
 * RuntimeException is logged and returns false, and the flag stays set.
 */
package com.melvinia.beacon.config.fetch

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.BeaconService
import timber.log.Timber

internal class IdentifyCustomerUseCase(
  private val datastore: BeaconDatastore,
  private val apiClient: BeaconService
) {

  suspend fun identifyCustomer(): Boolean {
    if (!datastore.userHasEmail() || !datastore.shouldIdentifyCustomer) return false

    val beaconUser = datastore.beaconUser

    try {
      with(apiClient.getCustomerStatus(beaconUser)) {
        val isIdentified = customerExists()
        datastore.shouldIdentifyCustomer = !isIdentified
        return isIdentified
      }
    } catch (exception: RuntimeException) {
      Timber.d(exception, "Error updating Identify Customer")
      return false
    }
  }
}
