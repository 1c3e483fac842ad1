/*
 * Implements ApplicationInformation by always returning the same hard-coded version name.
 */
package com.melvinia.beacon.internal.core.util

internal class BeaconSDKApplicationInformation : ApplicationInformation {

    override fun versionName(): String {
        return "2.2.2"
    }
}
