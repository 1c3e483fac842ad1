/*
 * Store actions built on BeaconAction; Login carries only an email string.
 */
package com.melvinia.beacon.internal.store

internal sealed class Actions : BeaconAction() {
    data class Login(val email: String) : Actions()
}
