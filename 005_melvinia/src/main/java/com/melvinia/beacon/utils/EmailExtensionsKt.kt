package com.melvinia.beacon.utils

import b.a.a.a.a.b_2

// Delegates to the bundled email validator
internal fun String.isValidEmail(): Boolean =
    b_2.a(false, true).a(this)
