package com.melvinia.beacon.internal.presentation.extensions.view

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.melvinia.beacon.internal.presentation.common.BeaconFileProvider
import java.io.File

/**
 * Invoke this function from a [Activity] to fire an intent to open a file selector.
 */
internal fun Activity.openFileSelector() {
    // Picks a single openable document of any MIME type.
    Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "*/*"
        // 1009 is the request code, so the result handler in onActivityResult must check for the
        // same value.
        startActivityForResult(this, 1009)
    }
}

/**
 * Invoke this function from a [Activity] to fire an intent to open a file type view intent.
 */
internal fun Activity.openFileFromUri(uri: Uri) {
    val uriPath = uri.path
    val downloadedFile = File(uriPath)
    // Shares the file as a content URI rather than a file path. The authority is the package name
    // plus the Beacon suffix, and it must match a declared FileProvider, or getUriForFile throws.
    val applicationUri = FileProvider.getUriForFile(
        this, applicationContext.packageName + BeaconFileProvider.Authority.value(), downloadedFile
    )
    val extension = MimeTypeMap.getFileExtensionFromUrl(applicationUri.toString())
    val mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    val intent = Intent(Intent.ACTION_VIEW).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Lets the app chosen to view the file read the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    if (mimetype != null && mimetype.isNotEmpty()) {
        intent.setDataAndType(applicationUri, mimetype)
    } else {
        intent.setDataAndType(applicationUri, "*/*")
    }

    val chooser = Intent.createChooser(intent, "Select an application to open the file")
    startActivity(chooser)
}

/**
 * Retrieves an intent extra string if available or returns the empty string when not found.
 */
internal fun Activity.getIntentStringExtra(key: String): String = intent.getStringExtra(key) ?: ""

internal fun Activity.finishWithResult(resultCode: Int) {
    setResult(resultCode)
    finish()
}

internal fun Activity.finishWithPayload(resultCode: Int, payload: Bundle) {
    // The payload extras travel back to the caller in a fresh intent.
    val intent = Intent().putExtras(payload)
    setResult(resultCode, intent)
    finish()
}

internal fun Activity.isInLandscape(): Boolean {
    return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
