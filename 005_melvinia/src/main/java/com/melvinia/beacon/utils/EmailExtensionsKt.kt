package com.melvinia.beacon.utils

import org.apache.commons.validator.routines.EmailValidator

// Delegates to the bundled email validator
internal fun String.isValidEmail(): Boolean =
    EmailValidator.getInstance(false, true).isValid(this)
