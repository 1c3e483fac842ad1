/*
 * Asks the content resolver to keep read and write grants on a document Uri across restarts,
 * logging instead of failing when the Uri offers no persistable grant.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import timber.log.Timber

internal class UriPermissions(private val context: Context) {

    fun persistUriPermission(document: Uri) {
        val persistFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        try {
            // Both flags are requested together; the SecurityException thrown when they cannot be
            // persisted is only logged, so callers continue.
            context.contentResolver.takePersistableUriPermission(
                document,
                persistFlags
            )
        } catch (e: SecurityException) {
            Timber.w(e, "We were not offered any persistable permissions")
        }
    }
}
