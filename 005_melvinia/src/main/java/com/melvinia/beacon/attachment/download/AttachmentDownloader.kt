/*
 * Downloads a chat attachment to a local file unless the media already carries a local Uri, and
 * records progress in the attachment table. fetchLocalUri marks the row Downloading, writes the
 * fetched body through AttachmentHelper, then stores the file Uri with status Finished or sets
 * Failed. Each status change also touches the owning chat event's last-modified time, and download
 * turns any thrown error into Failure.
 */
package com.melvinia.beacon.attachment.download

import android.net.Uri
import com.melvinia.beacon.cache.chat.ChatEventRepository
import com.melvinia.beacon.internal.data.local.db.AttachmentDao
import com.melvinia.beacon.internal.data.remote.BeaconService
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatMediaUi
import java.io.File
import java.io.FileNotFoundException

internal class AttachmentDownloader(
    private val apiClient: BeaconService,
    private val attachmentDao: AttachmentDao,
    private val chatEventRepository: ChatEventRepository,
    private val attachmentHelper: AttachmentHelper
) {

    /**
     * Outcome of download: either the local Uri to open, or a single Failure object that carries
     * no cause.
     */
    sealed class DownloadResult {
        data class AttachmentDownloadSuccess(val localUri: Uri) : DownloadResult()
        object Failure : DownloadResult()
    }

    suspend fun download(
        chatMedia: ChatMediaUi
    ): DownloadResult {
        // An attachment that already has a local copy is not downloaded again
        return if (chatMedia.localUri != null) {
            DownloadResult.AttachmentDownloadSuccess(chatMedia.localUri)
        } else {
            // Catches Throwable, so both the rethrown fetch errors and the FileNotFoundException
            // from fetchLocalUri come back as Failure instead of propagating.
            try {
                val localUri = fetchLocalUri(
                    chatMedia.attachmentId,
                    chatMedia.name,
                    chatMedia.url,
                    chatMedia.eventId
                )
                DownloadResult.AttachmentDownloadSuccess(localUri)
            } catch (exception: Throwable) {
                DownloadResult.Failure
            }
        }
    }

    private suspend fun fetchLocalUri(
        attachmentId: String,
        name: String,
        url: String,
        eventId: String
    ): Uri {
        // Status is set before the network call, so the row reads Downloading while the body is
        // fetched.
        updateStatus(attachmentId, ChatAttachmentStatus.Downloading, eventId)
        val file = try {
            downloadToFile(url, name)
        } catch (exception: Exception) {
            // Marks the row Failed before rethrowing, so a failed fetch or write does not stay
            // marked Downloading.
            updateStatus(attachmentId, ChatAttachmentStatus.Failed, eventId)
            throw exception
        }

        return if (file != null) {
            val localUri = Uri.fromFile(file)
            saveLocalUri(attachmentId, localUri, eventId)
            localUri
        } else {
            // A null file from the helper also counts as a failure; the exception tells download
            // to return Failure.
            updateStatus(attachmentId, ChatAttachmentStatus.Failed, eventId)
            throw FileNotFoundException()
        }
    }

    private suspend fun downloadToFile(url: String, name: String): File? =
        attachmentHelper.writeToTempFile(name, apiClient.downloadAttachment(url))

    private suspend fun saveLocalUri(
        attachmentId: String,
        uri: Uri,
        eventId: String
    ) {
        attachmentDao.updateLocalUri(
            attachmentId,
            uri,
            ChatAttachmentStatus.Finished
        )

        // Like updateStatus, the owning event is touched after its attachment row changes.
        chatEventRepository.touchLastModified(eventId)
    }

    private suspend fun updateStatus(
        attachmentId: String,
        status: ChatAttachmentStatus,
        eventId: String
    ) {
        attachmentDao.updateStatus(attachmentId, status)
        chatEventRepository.touchLastModified(eventId)
    }
}
