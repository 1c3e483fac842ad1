package beacon.document.file.compat

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileNotFoundException

/**
 * A picked or local file as the attachment code reads it: name, size, MIME type and contents,
 * over androidx DocumentFile for both content and file URIs.
 */
class DocumentFileCompat private constructor(
    private val context: Context?,
    private val documentFile: DocumentFile,
    /**
     * The file's own extension; known only for local files, content URIs give null.
     */
    val extension: String?
) {

    val uri: Uri
        get() = documentFile.uri

    val name: String?
        get() = documentFile.name

    /**
     * Size in bytes; 0 when unknown.
     */
    val size: Long
        get() = documentFile.length()

    /**
     * The MIME type as the provider reports it, null when unknown.
     */
    val mimeType: String?
        get() = documentFile.type

    /**
     * The MIME type to send with the file's contents.
     */
    val type: String
        get() = mimeType ?: DEFAULT_MIME_TYPE

    fun canRead(): Boolean = documentFile.canRead()

    /**
     * Copies the contents into [file], replacing what it held.
     */
    fun copyToFile(file: File) {
        val input = if (context != null) {
            context.contentResolver.openInputStream(uri)
        } else {
            File(requireNotNull(uri.path)).inputStream()
        } ?: throw FileNotFoundException("Cannot read $uri")
        input.use { source ->
            file.outputStream().use { sink -> source.copyTo(sink) }
        }
    }

    companion object {
        private const val DEFAULT_MIME_TYPE = "application/octet-stream"

        @JvmStatic
        fun fromSingleUri(context: Context, uri: Uri): DocumentFileCompat =
            DocumentFileCompat(
                context,
                DocumentFile.fromSingleUri(context, uri)
                    ?: throw FileNotFoundException("Not found: $uri"),
                null
            )

        @JvmStatic
        fun fromFile(file: File): DocumentFileCompat =
            DocumentFileCompat(null, DocumentFile.fromFile(file), file.extension.ifEmpty { null })
    }
}
