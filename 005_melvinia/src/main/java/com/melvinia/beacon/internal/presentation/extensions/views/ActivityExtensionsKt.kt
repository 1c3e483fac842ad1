/*
 * Activity helpers that open the system picker for one document of any type and open a file in an
 * outside app through a FileProvider content URI. They also read a string extra, finish with a
 * result and report landscape orientation.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.melvinia.beacon.internal.presentation.common.BeaconFileProvider
import java.io.File

internal fun Activity.openFileSelector() {
    val chooseFile: Intent
    chooseFile = Intent(Intent.ACTION_OPEN_DOCUMENT)
    chooseFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
    chooseFile.addCategory(Intent.CATEGORY_OPENABLE)
    chooseFile.type = "*/*"
    // The picked document comes back to onActivityResult under request code 1009.
    startActivityForResult(
        chooseFile,
        1009
    )
}

internal fun Activity.openFileFromUri(uri: Uri) {

    val file = File(uri.path)
    // The authority is the package name plus the suffix from BeaconFileProvider, and it must match
    // a declared provider. FileProvider throws if the file lies outside that provider's configured
    // paths.
    val contentUri = FileProvider.getUriForFile(
        this,
        applicationContext.packageName + BeaconFileProvider.getAuthority(),
        file
    )

    val newIntent = Intent(Intent.ACTION_VIEW)
    newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    // Lets the chosen viewer read the content URI, which it could not open otherwise.
    newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    val mimeType =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            MimeTypeMap.getFileExtensionFromUrl(
                contentUri.toString()
            )
        )
    // If the extension has no known MIME type, for example for a name with no extension, the
    // wildcard type still lets the chooser list apps.
    if (mimeType != null && mimeType.isNotEmpty()) {
        newIntent.setDataAndType(contentUri, mimeType)

    } else {
        newIntent.setDataAndType(contentUri, "*/*")
    }

    startActivity(Intent.createChooser(newIntent, "Select an application to open the file"))
}

internal fun Activity.getIntentStringExtra(key: String): String {
    // A missing extra yields an empty string rather than null.
    return intent.getStringExtra(key) ?: ""
}

internal fun Activity.finishWithResult(resultCode: Int) {
    setResult(resultCode)
    finish()
}

internal fun Activity.finishWithPayload(resultCode: Int, payload: Bundle) {
    setResult(resultCode, Intent().putExtras(payload))
    finish()
}

internal val Activity.isInLandscape
    get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
