/*
 * Reports the device brand, model and OS version from android.os.Build through the
 * DeviceInformation interface. The OS version goes through a companion helper that can also be
 * called on its own.
 */
package com.melvinia.beacon.internal.core.util

import android.os.Build

class AndroidDeviceInformation : DeviceInformation {
    override fun brand(): String {
        return Build.BRAND
    }

    override fun model(): String {
        return Build.MODEL
    }

    override fun osVersion(): String {
        return normalizedOSVersion(Build.VERSION.RELEASE)
    }

    companion object {
        private const val DEFAULT_VALUE = "0"

        /**
         * Removes every whitespace character, inner ones too, so " 1 0" becomes "10".
         */
        private fun String.removeWhitespaces() = replace("\\s".toRegex(), "")

        // Always yields "major.minor.build"; missing or blank parts become DEFAULT_VALUE
        fun normalizedOSVersion(osVersion: String): String {
            return with(osVersion.split(".")) {
                fun normalizedComponent(index: Int): String {
                    val c = if (index > lastIndex) {
                        DEFAULT_VALUE
                    } else
                        this[index]
                    val c2 = c.removeWhitespaces()
                    // Empty pieces, as in "1..2", become "0".
                    return if (c2.isBlank()) DEFAULT_VALUE else c2
                }

                val major = normalizedComponent(0)
                val minor = normalizedComponent(1)
                val build = normalizedComponent(2)
                "$major.$minor.$build"
            }
        }
    }
}
