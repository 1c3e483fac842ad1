/*
 * Base activity that sets up the toolbar, colours it with text colours from the ServiceLocator,
 * and passes a cancel result back through the Beacon screens. Subclasses pick bindAsRoot,
 * bindAsSecondary or bindAsNoFabsSecondary after their layout is set, since the toolbar and root
 * views are found lazily by id. When a child returns RESULT_BEACON_CANCELED, this activity sets
 * the same result and finishes, so finishAndKill in one screen closes each Beacon activity that
 * started it for a result.
 */
package com.melvinia.beacon.internal.common

import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.support.v7.content.res.AppCompatResources
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.View
import com.melvinia.beacon.internal.extensions.tint
import com.melvinia.beacon.internal.extensions.tintItems
import com.melvinia.beacon.internal.store.ViewCallback
import com.melvinia.beacon.ui.R

internal abstract class BeaconRootActivity : AppCompatActivity(), ViewCallback {

    val toolbar: Toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    val root: View by lazy { findViewById<View>(R.id.beacon_root) }

    val primaryColor: Int by lazy {
        ServiceLocator.instance(this@BeaconRootActivity).getPrimaryTextColor()
    }

    val secondaryColor: Int by lazy {
        ServiceLocator.instance(this@BeaconRootActivity).getSecondaryTextColor()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_BEACON_CANCELED) {
            setResult(RESULT_BEACON_CANCELED)
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.tintItems(primaryColor)
        return super.onCreateOptionsMenu(menu)
    }

    fun finishAndKill() {
        setResult(RESULT_BEACON_CANCELED)
        finish()
    }

    fun bindAsRoot() {
        setupLayout()
    }

    fun bindAsSecondary() {
        setupLayout()
        setToolbarIcon()
    }

    /**
     * Skips applyPalette, so the title keeps its default colour and only the back arrow is tinted.
     */
    fun bindAsNoFabsSecondary() {
        setSupportActionBar(toolbar)
        setToolbarIcon()
    }

    private fun setupLayout() {
        setSupportActionBar(toolbar)
        applyPalette()
    }

    private fun applyPalette() {
        toolbar.setTitleTextColor(primaryColor)
    }

    private fun setToolbarIcon() {
        // If the drawable cannot be resolved, neither a navigation icon nor a back click handler
        // is installed.
        AppCompatResources.getDrawable(this, R.drawable.hs_beacon_ic_back)?.let { upArrow ->
            upArrow.tint(primaryColor)
            toolbar.navigationIcon = upArrow
            toolbar.setNavigationOnClickListener { finish() }
        }
    }

    /**
     * Request codes (100x) for starting child screens, and result codes (200x) that screens hand
     * back.
     */
    companion object {
        val CHAT_INTENT = 1002
        val MESSAGE_INTENT = 1003
        val ARTICLE_INTENT = 1004
        val PREVIOUS_MESSAGES = 1005
        val ACTIVITY_FILE_EXPLORER = 1009
        val ACTIVITY_FILE_VIEWER = 1010

        val RESULT_BEACON_CANCELED = 2001
        val RESULT_ARTICLE_ERROR = 2002
    }
}
