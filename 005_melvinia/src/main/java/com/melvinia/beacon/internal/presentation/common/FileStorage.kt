/*
 * Resolves Uris to DocumentFileCompat wrappers, copies picked content into temp files under a
 * private beacon folder, and builds view intents for attachments. copyToTempFile persists the Uri
 * grant, resolves the document, then writes into the folder given by ensureBeaconDirectory, and
 * clearBeaconDirectory empties that same folder. The two suspend functions run their file work on
 * Dispatchers.IO. createViewIntent shares a file through a FileProvider whose authority is built
 * from the package name.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import beacon.document.file.compat.DocumentFileCompat
import com.melvinia.beacon.internal.presentation.extensions.extension
import com.melvinia.beacon.internal.presentation.extensions.isContentScheme
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FileStorage(
    private val context: Context,
    private val permissions: UriPermissions
) {

    @Throws(FileNotFoundException::class)
    fun documentFileFor(uri: Uri): DocumentFileCompat {
        val path = uri.path
        // Content-scheme Uris go to fromSingleUri; any other Uri is treated as a file path, so one
        // with no path throws FileNotFoundException.
        return if (uri.isContentScheme) {
            DocumentFileCompat.fromSingleUri(context, uri)
        } else {
            if (path == null) {
                throw FileNotFoundException("Not found: $uri")
            }
            DocumentFileCompat.fromFile(File(path))
        }
    }

    @Throws(IOException::class)
    suspend fun copyToTempFile(uri: Uri): Uri =
        withContext(Dispatchers.IO) {
            // The grant is persisted first; UriPermissions logs and swallows SecurityException, so
            // a Uri without persistable grants is still copied.
            permissions.persistUriPermission(uri)
            // A document without a name yields null here, which ends in the IOException thrown
            // after withContext.
            documentFileFor(uri)
                .takeIf { it.name != null }
                ?.let {
                    try {
                        // The temp name is FILE_PREFIX, a generated middle part and the source
                        // extension, e.g. hs_<digits>.pdf, placed in filesDir/beacon.
                        val outFile = File.createTempFile(FILE_PREFIX, ".${it.extension()}", ensureBeaconDirectory())
                        it.copyToFile(outFile)
                        Uri.fromFile(outFile)
                    } catch (e: Exception) {
                        // Any failure while creating or copying is wrapped in an IOException,
                        // matching the @Throws declaration.
                        throw IOException("Exception copying content to file", e)
                    }
                }
        } ?: throw IOException("Exception copying content to file")

    /**
     * The folder is created only when missing; mkdir makes no parent folders and its result is
     * ignored.
     */
    fun ensureBeaconDirectory(parentFolder: File = filesDirectory()): File =
        File(parentFolder, "$DIRECTORY_BEACON/").apply {
            if (!exists()) {
                mkdir()
            }
        }

    /**
     * Only direct children are deleted; delete returns false for a non-empty subfolder and that
     * result is ignored, and a null listFiles deletes nothing.
     */
    suspend fun clearBeaconDirectory(folderToClear: File = filesDirectory()): File =
        withContext(Dispatchers.IO) {
            File(folderToClear, "$DIRECTORY_BEACON/").apply {
                mkdir()
                listFiles()?.let { files ->
                    files.forEach {
                        it.delete()
                    }
                }
            }
        }

    fun cacheDirectory(): File = context.cacheDir

    private fun filesDirectory(): File = context.filesDir

    companion object {

        /**
         * The authority must match a FileProvider declared as packageName plus
         * ".hs.beacon.attachmentsProvider", otherwise getUriForFile throws
         * IllegalArgumentException.
         */
        fun createViewIntent(context: Context, attachment: File): Intent {
            val packageName = context.applicationContext.packageName
            val attachmentUri = FileProvider.getUriForFile(
                context,
                "$packageName.hs.beacon.attachmentsProvider",
                attachment
            )
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val extension = MimeTypeMap.getFileExtensionFromUrl(attachmentUri.toString())
            var mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            if (mimetype != null && mimetype.isNotEmpty()) {
                intent.setDataAndType(attachmentUri, mimetype)
            } else {
                mimetype = "*/*"
                intent.setDataAndType(attachmentUri, mimetype)
            }
            return intent
        }

        private const val FILE_PREFIX = "hs_"

        private const val DIRECTORY_BEACON = "beacon"
    }
}
