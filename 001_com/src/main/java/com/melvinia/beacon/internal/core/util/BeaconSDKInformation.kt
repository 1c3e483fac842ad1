/*
 * Reports the SDK version name as a fixed string literal.
 */
package com.melvinia.beacon.internal.core.util

internal class BeaconSDKInformation : SDKInformation {

    override fun versionName(): String = "2.3.1"

}
