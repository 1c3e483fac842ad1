/*
 * Holds a response-time string, an auth type defaulting to basic, chat off by default and a
 * required contact form.
 */
package com.melvinia.beacon.internal.core.model

internal data class BeaconMessaging(
  val expectedResponseTime: String,
  val authType: BeaconAuthType = BeaconAuthType.basic,
  val chatEnabled: Boolean = false,
  val contactForm: BeaconContactForm
)
