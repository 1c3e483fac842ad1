/*
 * Combines an id and name with docs and messaging flags that default to false, plus messaging and
 * labels defaulted by invalidBeaconMessaging() and invalidBeaconLabels().
 */
package com.melvinia.beacon.internal.core.model

internal data class BeaconConfig(
  val id: String,
  val name: String,
  val docsEnabled: Boolean = false,
  val messagingEnabled: Boolean = false,
  val messaging: BeaconMessaging = invalidBeaconMessaging(),
  val labels: BeaconLabels = invalidBeaconLabels()
)
