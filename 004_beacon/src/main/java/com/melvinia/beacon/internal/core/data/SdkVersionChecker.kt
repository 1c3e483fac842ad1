/*
 * Runs onUpgrade only when newVersion.compareTo(oldVersion) returns exactly 1; results of 0,
 * negative values or other positive values skip it.
 */
package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.internal.core.model.SdkVersion

internal object SdkVersionChecker {
    fun invoke(
        oldVersion: SdkVersion,
        newVersion: SdkVersion,
        onUpgrade: () -> Unit
    ) {

        if (newVersion.compareTo(oldVersion) == 1) {
            onUpgrade.invoke()
        }
    }

}
