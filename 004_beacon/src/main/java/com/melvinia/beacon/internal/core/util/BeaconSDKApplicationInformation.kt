/*
 * Reports the SDK's own version name as a fixed string.
 */
package com.melvinia.beacon.internal.core.util

class BeaconSDKApplicationInformation : ApplicationInformation {
    override fun versionName(): String = "2.1.2"
}
