/*
 * Subclasses FileProvider without changes and exposes a fixed authority string that starts with a
 * dot.
 */
package com.melvinia.beacon.internal.ui.common

import androidx.core.content.FileProvider

internal class BeaconFileProvider : FileProvider() {

    companion object {
        fun getAuthority() = ".hs.beacon.attachmentsProvider"
    }
}
