/*
 * Builds blank starting values: a Form from empty collections, an invalid contact form, no missing
 * fields and a false flag.
 */
@file:JvmName("BeaconViewStateKt")

package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.invalidBeaconContactForm

internal fun emptyForm() = SendMessageViewState.Form(
    emptyList(),
    emptyList(),
    invalidBeaconContactForm(),
    emptyMap(),
    emptyMissingFields(),
    false
)

/**
 * Each call builds a new instance, which emptyForm uses as its missing-fields value.
 */
internal fun emptyMissingFields() = MissingFields(
    false,
    false,
    false,
    emptyList()
)
