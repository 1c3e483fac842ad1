package com.melvinia.beacon.internal.domain.model

/**
 * The contact form's custom field, as the form's code names it.
 */
typealias CustomField = BeaconCustomField
