/*
 * Shows one image from a URL passed as an intent extra, and lets the user download it. Callers
 * build the launch intent with createIntent. onCreate sets up the toolbar and the transition name,
 * and then picks the GIF view or the static view by the URL's extension; the other view is hidden.
 * The download menu item first needs write-storage permission. If the permission is missing, it is
 * requested, and the download starts from onRequestPermissionsResult once it is granted. Snackbars
 * report a load error or a finished download.
 */
package com.melvinia.beacon.internal.presentation.common

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.melvinia.beacon.di.koin.KoinAccess
import com.melvinia.beacon.internal.presentation.extensions.imageUrlExtension
import com.melvinia.beacon.internal.presentation.extensions.isGif
import com.melvinia.beacon.internal.presentation.extensions.view.hide
import com.melvinia.beacon.internal.presentation.extensions.view.show
import com.melvinia.beacon.internal.presentation.extensions.view.showSnackbar
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_full_screen_image.*
import org.koin.core.inject
import timber.log.Timber

internal class FullScreenImageActivity : AppCompatActivity(), KoinAccess {

    /**
     * Both dependencies are resolved lazily through Koin on first use.
     */
    private val stringResolver: BeaconStringProvider by inject()
    private val imageDownloader: FileDownloader by inject()

    /**
     * The extra is read again on each call and is null if the intent lacks it.
     */
    private fun url() = intent.getStringExtra(URL_KEY)

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            // The title is empty, so the toolbar shows only the up arrow and the menu.
            title = ""
        }
    }

    private fun loadImage() {
        val imageExtension = url().imageUrlExtension()
        // The GIF path is taken only when an extension is found and isGif accepts it; a missing
        // extension falls back to the static image.
        if (imageExtension != null && imageExtension.isGif()) showGif() else showImage()
    }

    private fun showImage() {
        showPhotoView()

        // The loading indicator is shown when loading starts and hidden on either completion or
        // error.
        ImageViewLoader(attachmentImage).loadPhoto(
            url(),
            onCompleted = { loadingIndicator.hide() },
            onError = ::onErrorLoadingImage,
            onStarted = { loadingIndicator.show() }
        )
    }

    private fun showGif() {
        showGifView()

        ImageViewLoader(attachmentGif).loadGif(
            url(),
            onCompleted = { loadingIndicator.hide() },
            onError = ::onErrorLoadingImage,
            onStarted = { loadingIndicator.show() }
        )
    }

    private fun showPhotoView() {
        attachmentImage.show()
        attachmentGif.hide()
    }

    private fun showGifView() {
        attachmentImage.hide()
        attachmentGif.show()
    }

    /**
     * The error is reported on the activity's root content view, and the spinner is hidden so it
     * does not keep running.
     */
    private fun onErrorLoadingImage() {
        findViewById<View>(android.R.id.content).showSnackbar(stringResolver.chatDownloadErrorText())
        loadingIndicator.hide()
    }

    /**
     * The download starts at once only when the permission is already granted. Otherwise it waits
     * for the permission result that carries PERMISSION_REQUEST_CODE.
     */
    private fun DownloadFile() {
        val permissionCheck = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {// We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                PERMISSION_REQUEST_CODE
            )
        } else {
            startDownload()
        }
    }

    private fun startDownload() {
        // The snackbar callback runs only when the downloader invokes it after the download.
        imageDownloader.downloadFile(url(), ::onImageDownloaded)
    }

    private fun onImageDownloaded() {
        val rootView = findViewById<View>(android.R.id.content)
        rootView.showSnackbar(stringResolver.imageDownloadText())
    }

    private fun setupTransitionName() {
        // Only the static image view gets this fixed shared-element transition name; the GIF view
        // gets none.
        ViewCompat.setTransitionName(attachmentImage, "VIEW_FULL_SCREEN_IMAGE_NAME")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_full_screen_image)

        setupToolbar()
        setupTransitionName()
        loadImage()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow behaves like the back button.
                onBackPressed()
                true
            }
            R.id.menuDownloadFile -> {
                DownloadFile()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_full_screen_image, menu)

        // Returning true makes the inflated menu with the download item visible.
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                // An empty result array, which Android reports when the request is interrupted, is
                // treated the same as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload()
                } else {
                    Timber.d("permissions denied")
                }
            }
        }
    }

    companion object {
        /**
         * This value must match between requestPermissions and onRequestPermissionsResult.
         */
        private const val PERMISSION_REQUEST_CODE = 1001
        private const val URL_KEY = "URL_KEY"

        /**
         * This is the only place that sets URL_KEY, so launching the activity any other way leaves
         * url() null.
         */
        fun createIntent(context: Context, url: String): Intent {
            return Intent(context, FullScreenImageActivity::class.java).apply {
                putExtra(URL_KEY, url)
            }
        }
    }
}
