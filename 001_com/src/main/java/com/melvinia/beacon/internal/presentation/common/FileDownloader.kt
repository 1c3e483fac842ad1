/*
 * Downloads a URL into the public Downloads folder through the system DownloadManager, showing a
 * notification when done, and runs a callback on completion. One receiver for download-complete
 * broadcasts is registered on the first call, unregisters itself when a broadcast arrives and then
 * calls the stored callback. Any such broadcast triggers it, and a second call before then
 * replaces the stored callback, so only the latest one runs.
 */
package com.melvinia.beacon.internal.presentation.common

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import com.melvinia.beacon.internal.presentation.extensions.imageUrlNameAndExtension

internal class FileDownloader(
  private val context: Context
) {

  private var onDownloadComplete: (() -> Unit)? = null

  private var isReceiverRegistered = false

  private var downloadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(
      ctxt: Context,
      intent: Intent
    ) {
      if (isReceiverRegistered) {
        context.unregisterReceiver(this)
        isReceiverRegistered = false
      }
      onDownloadComplete?.invoke()
    }
  }

  fun downloadFile(
    url: String,
    onDownloadComplete: (() -> Unit)
  ) {
    this.onDownloadComplete = onDownloadComplete
    // The receiver is registered once and stays registered until a completion broadcast arrives.
    if (!isReceiverRegistered) {
      context.registerReceiver(
          downloadReceiver,
          IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
      )
      isReceiverRegistered = true
    }

    val request = DownloadManager.Request(Uri.parse(url))
    request.apply {
      // Title and file name both come from the URL, falling back to "download" when no name can be
      // extracted.
      setTitle(url.imageUrlNameAndExtension() ?: "download")
      allowScanningByMediaScanner()
      setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
      setDestinationInExternalPublicDir(
          Environment.DIRECTORY_DOWNLOADS, url.imageUrlNameAndExtension() ?: "download"
      )
    }

    val manager =
      context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    manager.enqueue(request)
  }

  companion object
}
