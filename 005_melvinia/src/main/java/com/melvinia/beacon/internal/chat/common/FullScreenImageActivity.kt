/*
 * Shows one image full screen from a URL carried in the launching intent, and lets the user save
 * it. onCreate sets up the toolbar and transition name, then loadImage picks one of two loaders.
 * URLs whose extension is a GIF go to a plain ImageView; all others go to a zoomable PhotoView.
 * Both paths switch which of the two views is visible and share one progress indicator through the
 * loader callbacks. The download menu item first checks storage permission, downloading at once if
 * it is granted or else after onRequestPermissionsResult; load errors and finished downloads are
 * reported in a snackbar on the content root.
 */
package com.melvinia.beacon.internal.chat.common

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.github.chrisbanes.photoview.PhotoView
import com.melvinia.beacon.core.injection.koin.BeaconKoinComponent
import com.melvinia.beacon.internal.chat.common.utilities.FileDownloader
import com.melvinia.beacon.internal.chat.common.utilities.ImageLoader
import com.melvinia.beacon.internal.ui.common.BeaconStringResolver
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.imageUrlExtension
import com.melvinia.beacon.internal.ui.extensions.isGif
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.inject

internal class FullScreenImageActivity : AppCompatActivity(), BeaconKoinComponent {

    /**
     * Both dependencies are resolved through Koin on first access, not at construction.
     */
    private val stringResolver: BeaconStringResolver by inject()
    private val fileDownloader: FileDownloader by inject()

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.let { actionBar ->
            with(actionBar) {
                setDisplayHomeAsUpEnabled(true)
                setHomeButtonEnabled(true)
                // An empty title leaves no title text beside the up button.
                title = ""
            }
        }
    }

    private fun loadImage() {
        val imageType = url().imageUrlExtension()
        // A null extension, meaning none could be read from the URL, falls through to the static
        // loader.
        if (imageType != null && imageType.isGif()) {
            loadGifImage()
        } else {
            loadStaticImage()
        }
    }

    private fun loadStaticImage() {
        // Visibility is switched before loading starts, so only the view being filled is on
        // screen.
        showImageView()

        // A new ImageLoader is built for each call and bound to the view it fills.
        val imageLoader = ImageLoader(findViewById<PhotoView>(R.id.attachmentImage))
        imageLoader.loadStatic(
            imageUrl = url(),
            onLoadingStarted = { findViewById<ProgressBar>(R.id.loadingIndicator).show() },
            onSuccess = { findViewById<ProgressBar>(R.id.loadingIndicator).hide() },
            onError = { onErrorLoadingImage() }
        )
    }

    private fun loadGifImage() {
        showGifView()

        val imageLoader = ImageLoader(findViewById<ImageView>(R.id.attachmentGif))
        imageLoader.loadGif(
            imageUrl = url(),
            onLoadingStarted = { findViewById<ProgressBar>(R.id.loadingIndicator).show() },
            onSuccess = { findViewById<ProgressBar>(R.id.loadingIndicator).hide() },
            onError = { onErrorLoadingImage() }
        )
    }

    private fun showImageView() {
        findViewById<PhotoView>(R.id.attachmentImage).show()
        findViewById<ImageView>(R.id.attachmentGif).hide()
    }

    private fun showGifView() {
        findViewById<PhotoView>(R.id.attachmentImage).hide()
        findViewById<ImageView>(R.id.attachmentGif).show()
    }

    private fun onErrorLoadingImage() {
        with(findViewById<View>(android.R.id.content)) {
            snack(stringResolver.chatAttachmentDownloadError())
        }
        // The indicator is hidden here too, because onSuccess never runs on failure.
        findViewById<ProgressBar>(R.id.loadingIndicator).hide()
    }

    private fun requestStoragePermission() {
        // If the permission is already granted the download starts at once; otherwise the answer
        // arrives in onRequestPermissionsResult, matched by PERMISSION_ID.
        if (ContextCompat.checkSelfPermission(this, READ_WRITE_PERMISSION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(READ_WRITE_PERMISSION), PERMISSION_ID)
        } else {
            downloadFile()
        }
    }

    private fun downloadFile() {
        // The completion lambda only shows a confirmation snackbar.
        fileDownloader.download(url()) { onImageDownloaded() }
    }

    private fun onImageDownloaded() {
        with(findViewById<View>(android.R.id.content)) {
            snack(stringResolver.chatAttachmentOnImageDownloaded())
        }
    }

    private fun setupTransition() {
        // Only the PhotoView gets the transition name; the GIF view has none.
        findViewById<PhotoView>(R.id.attachmentImage)
            .let { ViewCompat.setTransitionName(it, "VIEW_FULL_SCREEN_IMAGE_NAME") }
    }

    /**
     * Reads the extra on every call instead of caching it; createIntent stores it under URL_KEY.
     */
    private fun url(): String = intent.getStringExtra(URL_KEY)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_full_screen_image)

        setupToolbar()
        setupTransition()
        loadImage()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> onBackPressed()
            R.id.menuDownloadFile -> requestStoragePermission()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_full_screen_image, menu)
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSION_ID -> {
                // An empty grantResults array means the request was cancelled. Like a denial, it
                // is ignored without any message.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadFile()
                }
                return
            }
        }
    }

    companion object {
        const val URL_KEY = "URL_KEY"
        private const val PERMISSION_ID = 1001
        private const val READ_WRITE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE

        /**
         * Builds the launch intent with the image URL under URL_KEY, which url() reads back.
         */
        fun createIntent(context: Context, url: String): Intent {
            return Intent(context, FullScreenImageActivity::class.java)
                .apply { putExtra(URL_KEY, url) }

        }
    }
}
