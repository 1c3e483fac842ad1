/*
 * Plain value that holds a user's name, email, signature and string attributes.
 */
package com.melvinia.beacon

data class BeaconUser(
    val name: String,
    val email: String,
    val signature: String,
    val attributes: Map<String, String>
)
