/*
 * Contract for URL checks; leaving out maxLength means no practical length limit.
 */
package com.melvinia.beacon.internal.core.util

interface UrlValidator {

    fun isValid(url: String, maxLength: Int = Int.MAX_VALUE): Boolean
}
