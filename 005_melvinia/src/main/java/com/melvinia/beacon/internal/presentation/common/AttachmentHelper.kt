/*
 * Turns picked content uris into attachments, multipart upload parts and downloaded temp files,
 * with FileStorage doing the file access and BeaconStrings supplying the error text.
 * prepareAttachment checks the size and extension before copying the file to a temp location, and
 * its failures surface as AttachmentUploadException subtypes carrying those strings.
 * toMultipartPart reads a file through its uri path, writeToTempFile streams a response body into
 * the beacon cache directory, and clearCache empties that directory.
 */
package com.melvinia.beacon.internal.presentation.common

import android.net.Uri
import beacon.document.file.compat.DocumentFileCompat
import com.melvinia.beacon.agent.Attachment
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.domain.model.FileTooLarge
import com.melvinia.beacon.internal.domain.model.InvalidExtension
import com.melvinia.beacon.internal.domain.model.NetworkException
import com.melvinia.beacon.internal.presentation.extensions.extension
import com.melvinia.beacon.internal.presentation.extensions.isValidExtension
import com.melvinia.beacon.internal.presentation.extensions.nameWithExtension
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.Okio
import java.io.File
import java.io.FileNotFoundException

internal class AttachmentHelper(
    private val fileSystem: FileStorage,
    private val stringResolver: BeaconStrings
) {

    @Throws(AttachmentUploadException::class)
    suspend fun prepareAttachment(uri: Uri): Attachment {
        val documentFile = fileSystem.documentFileFor(uri)
        // Validation runs before the copy, so a rejected file is never copied.
        validate(documentFile)

        // Any RuntimeException from the copy is reported as a NetworkException with the generic
        // attachment message.
        return try {
            val fileUri = fileSystem.copyToTempFile(uri)
            Attachment(fileUri.toString(), documentFile)
        } catch (exception: RuntimeException) {
            throw NetworkException(
                stringResolver.attachmentErrorMessage
            )
        }
    }

    @Throws(AttachmentUploadException::class)
    private fun validate(file: DocumentFileCompat) {
        try {
            // The limit is strict: exactly 10,000,000 bytes passes, while 10,000,001 throws
            // FileTooLarge.
            if (file.size > MAX_FILE_SIZE_BYTES) {
                throw FileTooLarge(
                    stringResolver.attachmentSizeErrorMessage,
                    file
                )
            }
            if (!file.isValidExtension()) {
                throw InvalidExtension(
                    stringResolver.getInvalidAttachmentExtensionMessage(file.extension()),
                    file
                )
            }
        } catch (exception: FileTooLarge) {
            // The two specific failures are rethrown unchanged, so only other exceptions, such as
            // one from reading the size, become the generic NetworkException.
            throw exception
        } catch (exception: InvalidExtension) {
            throw exception
        } catch (exception: Exception) {
            throw NetworkException(
                stringResolver.attachmentErrorMessage
            )
        }
    }

    @Throws(FileNotFoundException::class)
    fun toMultipartPart(
        fileUri: Uri,
        fileName: String?,
        formDataName: String = "attachments[]"
    ): MultipartBody.Part {
        val documentFile = fileSystem.documentFileFor(fileUri)
        val name = fileName ?: documentFile.nameWithExtension()
        val path = fileUri.path

        // The body is built from File(path), so the uri's path must name a readable file on disk;
        // otherwise FileNotFoundException names the attachment.
        return if (path != null && documentFile.canRead()) {
            val contentType = documentFile.type
            val requestBody = createRequestBody(path, contentType)
            MultipartBody.Part.createFormData(formDataName, name, requestBody)
        } else {
            throw FileNotFoundException("Could not read attachment $name")
        }
    }

    private fun createRequestBody(path: String, mimeType: String): RequestBody {
        return RequestBody.create(MediaType.parse(mimeType), File(path))
    }

    fun writeToTempFile(filename: String, body: ResponseBody): File {
        val beaconCache = fileSystem.ensureBeaconDirectory(fileSystem.cacheDirectory())
        // Splits at the last dot, so "report.v2.pdf" gives "report.v2" and "pdf"; a name without a
        // dot gets an empty extension and the suffix ".".
        val split =
            if (filename.contains(".")) {
                listOf(filename.substringBeforeLast("."), filename.substringAfterLast("."))
            } else {
                listOf(filename, "")
            }
        // File.createTempFile rejects prefixes shorter than three characters, so "a.pdf" gets the
        // prefix "a__".
        val tempFile = File.createTempFile(split[0].padEnd(3, '_'), "." + split[1], beaconCache)
        val source = body.source()
        val sink = Okio.buffer(Okio.sink(tempFile))
        var bytesRead: Long

        try {
            // Each read moves up to BUFFER_SIZE bytes and emits them to the file, stopping when
            // read returns -1 at the end of the body.
            do {
                bytesRead = source.read(sink.buffer(), BUFFER_SIZE)
                sink.emit()
            } while (bytesRead > -1)

            sink.flush()
        } finally {
            sink.close()
            source.close()
        }
        return tempFile
    }

    suspend fun clearCache() {
        fileSystem.clearBeaconDirectory()
    }

    companion object {
        private const val BUFFER_SIZE = 8192L
        private const val MAX_FILE_SIZE_BYTES = 10000000L
    }
}
