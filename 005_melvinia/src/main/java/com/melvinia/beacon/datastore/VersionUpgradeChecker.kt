/*
 * Runs the given block only when comparing the new SDK version to the old one returns exactly 1.
 */
package com.melvinia.beacon.datastore

import com.melvinia.beacon.internal.core.model.SdkVersion

internal object VersionUpgradeChecker {
  inline fun runIfUpgraded(oldVersion: SdkVersion, newVersion: SdkVersion, onUpgrade: () -> Unit) {
    val isUpgrade = newVersion.compareTo(oldVersion) == 1
    if (isUpgrade) {
      onUpgrade()
    }
  }
}
