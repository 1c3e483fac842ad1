/*
 * Shows a single image attachment full screen, using a URL passed in through the intent built by
 * createIntent. onCreate inflates the layout, sets up the toolbar and transition name, then
 * chooses the GIF or still-image view by the URL's extension and loads it with ImageLoader while
 * toggling the loading indicator. The download menu item checks the write-storage permission.
 * Downloading starts at once or after a grant in the permission callback, and finishes with a
 * snackbar. All user-facing text comes from the injected BeaconStrings.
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
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.presentation.extensions.imageUrlExtension
import com.melvinia.beacon.internal.presentation.extensions.isGif
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.extensions.views.snack
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_full_screen_image.*
import org.koin.android.ext.android.inject
import timber.log.Timber

internal class FullScreenImageActivity : AppCompatActivity(), KoinComponentHolder {

    private val viewModel by inject<BeaconStrings>()
    private val fileDownloader by inject<FileDownloader>()
    /**
     * Read from the intent on every access, so it relies on the activity having been started with
     * the extra that createIntent sets.
     */
    private val imageUrl: String
        get() = intent.getStringExtra(URL_KEY)

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setTitle("")
        }
    }

    private fun loadImage() {
        val extension = imageUrl.imageUrlExtension()
        // A null extension falls through to the still-image path, so only an extension accepted by
        // isGif goes to the GIF view.
        if (extension != null && extension.isGif()) {
            showGif()
        } else {
            showImage()
        }
    }

    private fun showImage() {
        showImageView()
        // onCreated shows the indicator when loading starts and success hides it. A blank URL is
        // reported as an error, which also hides it.
        ImageLoader(attachmentImage).load(
            url = imageUrl,
            onSuccess = {
                loadingIndicator.hide()
            },
            onBlankUrl = {
                onErrorLoadingImage()
            },
            onCreated = {
                loadingIndicator.show()
            }
        )
    }

    private fun showGif() {
        showGifView()
        ImageLoader(attachmentGif).loadGif(
            url = imageUrl,
            onSuccess = {
                loadingIndicator.hide()
            },
            onBlankUrl = {
                onErrorLoadingImage()
            },
            onCreated = {
                loadingIndicator.show()
            }
        )
    }

    /**
     * Keeps exactly one of the two image views visible, so the view that did not load stays
     * hidden.
     */
    private fun showImageView() {
        attachmentImage.show()
        attachmentGif.hide()
    }

    private fun showGifView() {
        attachmentImage.hide()
        attachmentGif.show()
    }

    private fun onErrorLoadingImage() {
        findViewById<View>(android.R.id.content).snack(viewModel.imageLoadError())
        loadingIndicator.hide()
    }

    /**
     * If the permission is already granted, the download starts right away. Otherwise the answer
     * arrives later in onRequestPermissionsResult, matched by REQUEST_WRITE_EXTERNAL_STORAGE.
     */
    private fun checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_WRITE_EXTERNAL_STORAGE
            )
        } else {
            downloadImage()
        }
    }

    private fun downloadImage() {
        // The success snackbar appears only when fileDownloader invokes this callback.
        fileDownloader.download(imageUrl) {
            onImageDownloaded()
        }
    }

    private fun onImageDownloaded() {
        val rootView = findViewById<View>(android.R.id.content)
        rootView.snack(viewModel.imageDownloaded())
    }

    private fun setTransitionName() {
        // Only the still-image view gets the transition name, so the GIF view takes no part in the
        // transition.
        ViewCompat.setTransitionName(attachmentImage, "VIEW_FULL_SCREEN_IMAGE_NAME")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_full_screen_image)
        // These steps come after setContentView because the synthetic view references such as
        // toolbar resolve against the inflated layout.
        setupToolbar()
        setTransitionName()
        loadImage()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            // This item comes from the menu inflated in onCreateOptionsMenu.
            R.id.menuDownloadFile -> {
                checkStoragePermission()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_full_screen_image, menu)
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_WRITE_EXTERNAL_STORAGE -> {
                // An empty results array counts as a denial. Only the first entry is checked
                // because exactly one permission is requested.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadImage()
                } else {
                    Timber.d("permissions denied")
                }
            }
        }
    }

    companion object {

        private const val URL_KEY = "URL_KEY"
        /**
         * The system echoes this code back in onRequestPermissionsResult, which uses it to tell
         * this request apart from any others.
         */
        private const val REQUEST_WRITE_EXTERNAL_STORAGE = 1001

        /**
         * Puts the URL under URL_KEY, the key that imageUrl reads.
         */
        internal fun createIntent(context: Context, url: String): Intent {
            val intent = Intent(context, FullScreenImageActivity::class.java)
            intent.putExtra(URL_KEY, url)
            return intent
        }
    }
}
