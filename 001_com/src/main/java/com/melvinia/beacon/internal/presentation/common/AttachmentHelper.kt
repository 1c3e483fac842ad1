/*
 * Validates, copies, uploads and stores attachment files, using FileIntents for file access and
 * BeaconStringProvider for user-facing error text. copyToLocal checks a picked Uri and then copies
 * it locally, returning a PendingAttachment that points at the copy. createMultipartPart turns a
 * file Uri into an OkHttp multipart part that streams the file from disk. saveDownloadedFile
 * streams a response body into a uniquely named file in the download directory under the cache.
 */
package com.melvinia.beacon.internal.presentation.common

import android.net.Uri
import beacon.attachment.data.model.Attachment
import com.melvinia.beacon.form.model.PendingAttachment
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
    private val fileSystem: FileIntents,
    private val stringResolver: BeaconStringProvider
) {

    /**
     * Size is checked first, so an oversized file with a bad extension reports the size error. An
     * AttachmentUploadException passes through unchanged, and any other exception, such as one
     * raised while reading the extension, becomes a NetworkException with the generic message.
     */
    @Throws(AttachmentUploadException::class)
    private fun validateAttachment(attachment: Attachment) {
        try {
            when {
                // The limit is strict: exactly 10000000 bytes passes, and 10000001 fails.
                attachment.size > MAX_ATTACHMENT_SIZE_IN_BYTES -> throw FileTooLarge(
                    stringResolver.attachmentSizeErrorMessage(),
                    attachment
                )
                !attachment.isValidExtension -> throw InvalidExtension(
                    stringResolver.invalidAttachmentExtensionError(attachment.extension()),
                    attachment
                )
            }
        } catch (e: AttachmentUploadException) {
            throw e
        } catch (e: Exception) {
            throw NetworkException(stringResolver.attachmentErrorMessage())
        }
    }

    private fun createRequestBody(path: String, type: String): RequestBody {
        return RequestBody.create(
            MediaType.parse(type),
            File(path)
        )
    }

    /**
     * Validation runs outside the try, so its exceptions propagate as they are and an invalid file
     * is never copied. Only a RuntimeException from the copy becomes a NetworkException.
     */
    @Throws(AttachmentUploadException::class)
    suspend fun copyToLocal(uri: Uri): PendingAttachment {
        val attachment = fileSystem.toAttachment(uri)

        validateAttachment(attachment)

        try {
            val localCopyUri = fileSystem.copyToLocal(uri)
            return PendingAttachment(
                file = localCopyUri.toString(),
                attachment = attachment
            )
        } catch (e: RuntimeException) {
            throw NetworkException(
                stringResolver.attachmentErrorMessage()
            )
        }
    }

    @Throws(FileNotFoundException::class)
    fun createMultipartPart(
        fileUri: Uri,
        attachmentId: String?,
        formDataName: String = KEY_MULTIPART_ATTACHMENTS
    ): MultipartBody.Part {
        val attachment = fileSystem.toAttachment(fileUri)
        // A non-null attachmentId replaces the file's own name in the form part.
        val fileName = attachmentId ?: attachment.nameWithExtension()
        val path = fileUri.path

        // The file needs both a non-null path and an existing attachment; otherwise the
        // FileNotFoundException names the chosen fileName.
        if (path != null && attachment.exists()) {
            val requestBody = createRequestBody(path, attachment.type)
            return MultipartBody.Part.createFormData(
                formDataName,
                fileName,
                requestBody
            )
        } else {
            throw FileNotFoundException("Could not read attachment $fileName")
        }
    }

    fun saveDownloadedFile(
        filename: String,
        body: ResponseBody
    ): File {
        val cacheDirectory = fileSystem.cacheDirectory()
        val downloadDirectory = fileSystem.downloadDirectory(cacheDirectory)

        // The name is split at the last dot, so "report.tar.gz" gives "report.tar" and "gz". A
        // name without a dot gives an empty extension, which makes the suffix ".".
        val filenameParts = if (filename.contains(".")) listOf(filename.substringBeforeLast("."), filename.substringAfterLast(".")) else listOf(filename, "")
        // createTempFile needs a prefix of at least three characters, so "a.pdf" becomes prefix
        // "a__". Its generated unique part keeps repeated downloads of one name from overwriting
        // each other.
        val downloadedFile = File.createTempFile(filenameParts[0].padEnd(3, '_'), ".${filenameParts[1]}", downloadDirectory)

        val source = body.source()
        try {
            val sink = Okio.buffer(Okio.sink(downloadedFile))
            try {
                val bufferSize = 8 * 1024L
                // The body is copied in 8 KiB chunks until read returns -1, with emit writing out
                // each chunk so that memory stays bounded. The finally blocks close the sink and
                // then the source even if a read fails.
                while (source.read(sink.buffer(), bufferSize) > -1) {
                    sink.emit()
                }

                sink.flush()
            } finally {
                sink.close()
            }
        } finally {
            source.close()
        }

        return downloadedFile
    }

    suspend fun clearCache() {
        fileSystem.clearCache()
    }

    companion object {
        private const val MAX_ATTACHMENT_SIZE_IN_BYTES = 10000000L
        private const val KEY_MULTIPART_ATTACHMENTS = "attachments[]"
    }
}
