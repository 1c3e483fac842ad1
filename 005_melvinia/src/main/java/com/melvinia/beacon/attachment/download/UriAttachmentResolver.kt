/*
 * Turns Uri strings into Attachment objects, each pairing the original Uri text with a
 * DocumentFileCompat. Strings are parsed, filtered by scheme, then resolved, keeping their input
 * order.
 */
package com.melvinia.beacon.attachment.download

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import beacon.document.file.compat.DocumentFileCompat
import com.melvinia.beacon.agent.Attachment
import com.melvinia.beacon.internal.presentation.extensions.isContentScheme
import com.melvinia.beacon.internal.presentation.extensions.isFileScheme
import java.io.File

internal class UriAttachmentResolver(
    private val context: Context
) {
    @Suppress("ReturnCount")
    private fun resolveDocumentFile(uri: Uri): DocumentFileCompat? {
        return when (uri.scheme) {
            ContentResolver.SCHEME_CONTENT -> DocumentFileCompat.fromSingleUri(context, uri)
            ContentResolver.SCHEME_FILE -> {
                return uri.path?.let { uriPath ->
                    DocumentFileCompat.fromFile(File(uriPath))
                } ?: return null
            }
            else -> return null
        }
    }

    fun createAttachments(uriList: List<String>): List<Attachment> = uriList
        .map { Uri.parse(it) }
        .filter { it.isContentScheme || it.isFileScheme }
        .map {
            Attachment(
                originalUri = it.toString(),
                documentFileCompat = resolveDocumentFile(it)!!
            )
        }
}
