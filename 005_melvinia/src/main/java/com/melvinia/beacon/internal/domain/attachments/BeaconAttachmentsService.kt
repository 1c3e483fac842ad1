/*
 * Handles attachment upload, download and deletion by delegating to a RemoteApiClient, and adds
 * the disk writing for downloads. Both download methods wrap the caller's
 * DownloadAttachmentCallback in a DownloadFile listener. That listener forwards start and error
 * events as they are. On success it streams the response body into a temp file through
 * writeResponseBodyToDisk, which reports the file or the failure through the same callback.
 */
package com.melvinia.beacon.internal.domain.attachments

import com.melvinia.beacon.internal.SingletonHolder
import com.melvinia.beacon.internal.api.BeaconApiClient
import com.melvinia.beacon.internal.api.RemoteApiClient
import com.melvinia.beacon.internal.extensions.cleanUpBeaconFolder
import com.melvinia.beacon.internal.model.BeaconAttachment
import com.melvinia.beacon.internal.store.AttachmentAction
import com.melvinia.beacon.internal.store.AttachmentState
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import okhttp3.ResponseBody
import okio.Okio
import java.io.File
import java.io.IOException

internal class BeaconAttachmentsService(
  val apiClient: RemoteApiClient
) : AttachmentsService {

  /**
   * The companion gives SingletonHolder the constructor reference; BEACON_FOLDER_DELIMITER is the
   * separator used to split a filename into name and extension.
   */
  companion object :
    SingletonHolder<BeaconAttachmentsService, RemoteApiClient>(::BeaconAttachmentsService) {
    const val BEACON_FOLDER = "beacon/"
    const val BEACON_FOLDER_DELIMITER = "."
  }

  override fun uploadAttachment(
    action: AttachmentAction.UploadAttachment,
    callback: UploadAttachmentCallback
  ) {
    // Upload events go from the API client straight to the caller's callback, unchanged.
    apiClient.uploadAttachment(action, callback)
  }

  /*
   * Attempt to download the attachment from the Beacon API.
   * If success write to Response Body to disk.
   */
  override fun downloadAttachment(
    downloadFile: File,
    attachmentId: String,
    attachment: AttachmentState,
    callback: DownloadAttachmentCallback
  ) {
    apiClient.downloadAttachment(attachmentId, object : BeaconApiClient.DownloadFile {
      override fun onStart() {
        callback.onStart()
      }

      override fun onSuccess(body: ResponseBody) {
        // Precondition: the attachment must be AttachmentState.Uploaded, or this cast throws
        // ClassCastException, which is not caught here.
        attachment as AttachmentState.Uploaded
        writeResponseBodyToDisk(downloadFile, attachment.attachment.fileName, body, callback)
      }

      override fun onError(throwable: Throwable) {
        callback.onError(throwable)
      }
    })
  }

  /*
   * Attempt to download the attachment from the Beacon API.
   * If success write to Response Body to disk.
   */
  override fun downloadThreadAttachment(
    downloadFile: File,
    conversationId: String,
    attachment: BeaconAttachment,
    callback: DownloadAttachmentCallback
  ) {
    apiClient.downloadThreadAttachment(conversationId, attachment.id,
        object : BeaconApiClient.DownloadFile {
          override fun onStart() {
            callback.onStart()
          }

          override fun onSuccess(body: ResponseBody) {
            writeResponseBodyToDisk(downloadFile, attachment.filename, body, callback)
          }

          override fun onError(throwable: Throwable) {
            callback.onError(throwable)
          }
        })
  }

  override fun deleteAttachment(attachmentId: String) {
    launch(UI) {
      // The delete runs in async and is awaited inside a UI coroutine, so this method returns at
      // once and the result is dropped.
      val job = async { apiClient.deleteAttachment(attachmentId) }
      job.await()
    }
  }

  internal fun writeResponseBodyToDisk(
    fileDir: File,
    filename: String,
    body: ResponseBody,
    callback: DownloadAttachmentCallback
  ) {
    val beaconFolder = cleanUpBeaconFolder(fileDir)
    try {
      // For "report.pdf" the prefix is "report" and the suffix ".pdf". A name with no dot has no
      // index 1 and throws IndexOutOfBoundsException, which is caught below.
      val filenameWithoutExtension = filename.split(BEACON_FOLDER_DELIMITER)
      val downloadedFile =
        File.createTempFile(filenameWithoutExtension[0], ".${filenameWithoutExtension[1]}",
            beaconFolder)

      body.source().use { bufferedSource ->
        Okio.buffer(Okio.sink(downloadedFile)).use { bufferedSink ->
          var totalBytesRead: Long = 0
          val bufferSize = 8192L

          // Each pass moves up to 8192 bytes into the sink's buffer, and emit writes them to the
          // file; read returns -1 at end of stream, which ends the loop.
          do {
            val bytesRead = bufferedSource.read(bufferedSink.buffer(), bufferSize)
            bufferedSink.emit()
            totalBytesRead += bytesRead
          } while (bytesRead > -1)

          bufferedSink.flush()
        }
      }

      // Both streams are closed by use before the callback gets the file.
      callback.onSuccess(downloadedFile)
    } catch (exception: IOException) {
      callback.onError(exception)
    } catch (exception: IndexOutOfBoundsException) {
      callback.onError(exception)
    } catch (exception: IllegalArgumentException) {
      callback.onError(exception)
    }
  }
}
