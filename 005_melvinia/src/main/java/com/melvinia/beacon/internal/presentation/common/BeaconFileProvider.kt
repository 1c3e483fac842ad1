/*
 * Subclasses FileProvider to share attachment files; its companion returns a fixed authority
 * string that begins with a dot.
 */
package com.melvinia.beacon.internal.presentation.common

import androidx.core.content.FileProvider

internal class BeaconFileProvider : FileProvider() {

    companion object {
        internal fun getAuthority(): String {
            return ".hs.beacon.attachmentsProvider"
        }
    }
}
