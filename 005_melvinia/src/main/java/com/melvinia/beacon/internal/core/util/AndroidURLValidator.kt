/*
 * Rejects strings longer than maxLength, and otherwise defers to Android's URLUtil.isValidUrl.
 */
package com.melvinia.beacon.internal.core.util

import android.webkit.URLUtil

class AndroidURLValidator : UrlValidator {

    override fun isValid(url: String, maxLength: Int): Boolean =
        if (url.length <= maxLength) URLUtil.isValidUrl(url) else false
}
