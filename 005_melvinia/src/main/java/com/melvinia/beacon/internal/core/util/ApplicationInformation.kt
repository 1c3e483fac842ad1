/*
 * Interface for anything that can supply a version name as a string.
 */
package com.melvinia.beacon.internal.core.util

internal interface ApplicationInformation {

    fun versionName(): String
}
