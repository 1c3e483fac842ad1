/*
 * Parses a version string into its numeric dotted part and orders versions numerically.
 */
package com.melvinia.beacon.internal.core.model

/**
 * Value Object that represents the SDK version number.
 *
 * Version is a format of `major.minor.patch[-tag]`.
 * Tag is optional and is not included in comparison.
 */
internal class SdkVersion(inputVersion: String) : Comparable<SdkVersion> {

    val value: String

    init {
        // Keeps the text before the first hyphen, so "2.1-beta" becomes "2.1". Blank or
        // non-numeric input such as "1.x" becomes 0.0.0. The regex also accepts any number of
        // parts, so "7" is kept as it is.
        value = when {
            inputVersion.isBlank() ||
                !inputVersion.substringBefore("-").matches("[0-9]+(\\.[0-9]+)*".toRegex()) ->
                DEFAULT_VERSION
            else -> inputVersion.substringBefore("-")
        }
    }

    /**
     * Missing parts count as zero, so 1.2 equals 1.2.0. Parts compare as integers, so 1.10 is
     * greater than 1.9.
     */
    override fun compareTo(other: SdkVersion): Int {
        val thisParts = split()
        val thatParts = other.split()
        val length = Math.max(thisParts.size, thatParts.size)
        (0 until length).forEach { i ->
            val thisPart = if (i < thisParts.size) thisParts[i].toInt() else 0
            val thatPart = if (i < thatParts.size) thatParts[i].toInt() else 0
            when {
                thisPart < thatPart -> return -1
                thisPart > thatPart -> return 1
            }
        }
        return 0
    }

    override fun toString() = value

    private fun split(): Array<out String> = value.split(".").toTypedArray()

    internal companion object {
        private const val DEFAULT_VERSION = "0.0.0"

        val DEFAULT = SdkVersion(DEFAULT_VERSION)
    }
}
