/*
 * Supplies device brand, model and OS version from android.os.Build, passing the version through
 * normalizedOSVersion so it always has exactly three dot-separated segments.
 */
package com.melvinia.beacon.internal.core.util

import android.os.Build

internal class AndroidDeviceInformation : DeviceInformation {

    override fun brand(): String = Build.BRAND

    override fun model(): String = Build.MODEL

    override fun osVersion(): String = normalizedOSVersion(Build.VERSION.RELEASE)

    companion object {

        private const val DEFAULT_VALUE = "0"

        /**
         * Builds a "major.minor.subVersion" string from osVersion, removing any whitespace
         * found in each segment. Missing or blank segments are replaced by DEFAULT_VALUE.
         */
        fun normalizedOSVersion(osVersion: String): String {
            val versionNumbers = osVersion.split(".")

            val major = versionNumbers.getOrElse(0) { DEFAULT_VALUE }
                .removeWhitespaces()
                .ifBlank { DEFAULT_VALUE }

            val minor = versionNumbers.getOrElse(1) { DEFAULT_VALUE }
                .removeWhitespaces()
                .ifBlank { DEFAULT_VALUE }

            val subVersion = versionNumbers.getOrElse(2) { DEFAULT_VALUE }
                .removeWhitespaces()
                .ifBlank { DEFAULT_VALUE }

            return "$major.$minor.$subVersion"
        }

        // The \s pattern matches any whitespace character, so inner spaces go too: " 1 0" becomes
        // "10".
        private fun String.removeWhitespaces() = this.replace("\\s".toRegex(), "")
    }
}
