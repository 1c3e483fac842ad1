/*
 * Wraps a content URI string together with its DocumentFileCompat and classifies the file by the
 * extension in its name. Each isX check reads nameWithExtension from the document file and tests
 * it against one fixed extension list in the companion object through isExtensionValid. The checks
 * are independent of each other, so one name can match several of them or none at all.
 */
package com.melvinia.beacon.agent

import android.net.Uri
import com.melvinia.beacon.internal.presentation.extensions.isExtensionValid
import com.melvinia.beacon.internal.presentation.extensions.nameWithExtension
import beacon.document.file.compat.DocumentFileCompat

data class Attachment(
    val originalUri: String,
    val documentFileCompat: DocumentFileCompat
) {

    /**
     * Parsed again on every access; the result is not cached.
     */
    val uri: Uri
        get() = Uri.parse(originalUri)

    /**
     * Read from the document file on every access, so each isX call asks the document file again.
     */
    val nameWithExtension: String
        get() = documentFileCompat.nameWithExtension()

    fun isImage(): Boolean =
        isExtensionValid(nameWithExtension, imageExtensions)

    fun isVideo(): Boolean =
        isExtensionValid(nameWithExtension, videoExtensions)

    fun isPdf(): Boolean = isExtensionValid(nameWithExtension, pdfExtensions)

    fun isExcel(): Boolean = isExtensionValid(nameWithExtension, excelExtensions)

    fun isAudio(): Boolean = isExtensionValid(nameWithExtension, audioExtensions)

    fun isPowerPoint(): Boolean = isExtensionValid(nameWithExtension, ppExtensions)

    fun isCode(): Boolean = isExtensionValid(nameWithExtension, codeExtensions)

    fun isWord(): Boolean = isExtensionValid(nameWithExtension, wordExtensions)

    fun isZip(): Boolean = isExtensionValid(nameWithExtension, archiveExtensions)

    fun isText(): Boolean = isExtensionValid(nameWithExtension, textExtensions)

    companion object {
        private val excelExtensions = listOf("xls", "xlsm", "xlsx")
        private val pdfExtensions = listOf("pdf")
        private val imageExtensions = listOf("png", "jpeg", "jpg", "bmp")
        // gif is listed here as video and not as an image, so isImage is false and isVideo is true
        // for a .gif name.
        private val videoExtensions = listOf("flv", "mov", "ogg", "ogv", "gif", "avi", "wmv", "mp4", "mpg", "mpeg", "3gp")
        private val codeExtensions = listOf("asp", "aspx", "axd", "asx", "asmx", "ashx", "c", "cpp", "css", "cfm", "yaws", "swf", "h", "html", "htm", "xhtml", "jhtml", "jsp", "jspx", "wss", "do", "action", "js", "pl", "php", "php4", "php4", "phtml", "py", "rb", "rhtml", "shtml", "xml", "rss", "svg", "cgi", "dll", "sh", "swift", "vb", "cs", "class", "java")
        // ogg is in both this list and the video list, so for a .ogg name isAudio and isVideo both
        // return true.
        private val audioExtensions = listOf("aif", "cda", "mid", "midi", "mp3", "mpa", "ogg", "wav", "wma", "wpl")
        private val archiveExtensions = listOf("zip", "tgz", "rar", "7z")
        private val wordExtensions = listOf("doc", "docx")
        private val textExtensions = listOf("txt")
        private val ppExtensions = listOf("ppt", "pptx")
    }
}
