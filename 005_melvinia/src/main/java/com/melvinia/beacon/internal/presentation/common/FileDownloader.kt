/*
 * Enqueues a file download with the system DownloadManager into the public Downloads folder and
 * calls back when a download finishes. One receiver for the download-complete broadcast is
 * registered on demand and unregisters itself on the first broadcast it gets, so each download
 * call arms it again. Only the latest callback is kept.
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

    /**
     * Unregistering before the callback means one broadcast fires the callback once; clearing
     * isReceiverRegistered makes the next download register again.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            context.unregisterReceiver(this)
            isReceiverRegistered = false
            onDownloadComplete?.invoke()
        }
    }
    private var onDownloadComplete: (() -> Unit)? = null
    private var isReceiverRegistered = false

    fun download(url: String, onDownloadComplete: () -> Unit) {
        // A second call before a completion replaces the earlier callback.
        this.onDownloadComplete = onDownloadComplete
        // The flag keeps the same receiver from being registered twice.
        if (!isReceiverRegistered) {
            context.registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            isReceiverRegistered = true
        }

        val request = DownloadManager.Request(Uri.parse(url))
        // Falls back to "download" when no name and extension can be taken from the url; the same
        // name is used as the notification title and the file name.
        val fileName = url.imageUrlNameAndExtension() ?: "download"
        request.setTitle(fileName)
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(request)
    }

    companion object
}
