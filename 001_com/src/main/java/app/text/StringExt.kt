/*
 * Extension helpers for URL matching and length-capping strings.
 */
package app.text

import lib.url.UrlMatcher

/**
 * String extensions
 */

fun String?.isValidUrl() = UrlMatcher.create(
    false,
    true
).matches(this)

/**
 * Inclusive keeps a string of exactly max length; exclusive returns null for it.
 */
fun String.takeIfShorterThan(max: Int, inclusive: Boolean = true) = if (inclusive) {
    if (length > max) null else this
} else {
    if (length >= max) null else this
}
