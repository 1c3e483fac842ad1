/*
 * Validates URLs with Android's URLUtil, first rejecting strings longer than the optional
 * maxLength.
 */
package app.url

import android.webkit.URLUtil
import app.text.takeIfShorterThan

class UrlValidator(private val maxLength: Int? = null) {

    fun isValidUrl(item: String) =
        item
            .run { if (maxLength != null) takeIfShorterThan(maxLength) else this }
            ?.let(URLUtil::isValidUrl) == true
}
