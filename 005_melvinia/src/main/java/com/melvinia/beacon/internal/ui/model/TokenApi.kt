/*
 * Holds a single token string in an immutable data class.
 */
package com.melvinia.beacon.internal.ui.model

internal data class TokenApi(val token: String)
