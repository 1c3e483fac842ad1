/*
 * Base for the beacon screens: it starts the Koin container, colors the toolbar, status bar and
 * menu from an injected PageState, and renders the state and events of a LegacyViewModel. onCreate
 * starts Koin before observing stateStore. Injected fields resolve lazily, so they are usable only
 * after that point. Toolbar setup always re-applies the colors and reruns initViews. A shared
 * result code lets a chain of screens started for result close together.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NavUtils
import androidx.lifecycle.Observer
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.di.koin.KoinHolder
import com.melvinia.beacon.internal.core.event.EventObserver
import com.melvinia.beacon.internal.presentation.common.guard.ActivityPolicy
import com.melvinia.beacon.internal.presentation.extensions.views.tint
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.NoOpViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewStateObserver
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.inject

@SuppressWarnings("TooManyFunctions")
internal abstract class BaseActivity : AppCompatActivity(), KoinComponentHolder,
    ViewStateObserver {

    /**
     * Resolved by Koin on first access, which must come after initDependencies has run in
     * onCreate.
     */
    protected val beaconColors: PageState by inject()
    protected val beaconTheme: PageState
        get() = beaconColors
    protected val stringResolver: BeaconStrings by inject()
    protected val exitHandler: ActivityPolicy by inject()

    val toolbar: Toolbar? by lazy { findViewById<Toolbar>(R.id.toolbar) }
    val beaconRoot: View by lazy { findViewById<View>(R.id.beacon_root) }

    abstract fun initViews()

    /**
     * Screens that show configurable text set it here; called by the screens themselves.
     */
    open fun applyStrings() = Unit

    open fun applyColors() {
        // The title, the background and the status bar take PageState's page, pageSize and
        // totalPages values respectively.
        toolbar?.setTitleTextColor(beaconColors.page)
        toolbar?.setBackgroundColor(beaconColors.pageSize)
        window.statusBarColor = beaconColors.totalPages
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Koin is started before anything reads an injected field or the state is observed.
        initDependencies()
        observeState()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // A child that finishes with RESULT_FINISH_ACTIVITY makes this screen finish with the same
        // code, so the close passes up the stack: if A started B and B started C, C's
        // finishWithResult closes B and then A.
        if (resultCode == RESULT_FINISH_ACTIVITY) {
            setResult(RESULT_FINISH_ACTIVITY)
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.tint(beaconColors.page)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The up arrow goes to the parent declared for this activity and throws if none is declared;
     * the close item is handled by the injected ActivityPolicy.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> navigateToParent()
        R.id.menu_close -> exitHandler.consumeBack(this)
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Back as the user would press it, so a screen's own back handling applies.
     */
    fun goBack() = onBackPressed()

    fun finishWithResult() {
        setResult(RESULT_FINISH_ACTIVITY)
        finish()
    }

    fun refreshToolbar() {
        setupToolbar()
    }

    fun setupBackNavigation() {
        setupToolbar()
        applyHomeIcon()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun enableHomeUp() {
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            applyHomeIcon()
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    fun disableHomeUp() {
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setHomeButtonEnabled(false)
    }

    /**
     * Subclasses that override this have their view model's state and events observed from
     * onCreate.
     */
    open val stateStore: LegacyViewModel = NoOpViewStateReducer()

    fun finishWithoutAnimation() {
        overridePendingTransition(0, 0)
        finish()
    }

    fun navigateToParent(): Boolean {
        val intent = NavUtils.getParentActivityIntent(this)
        return when {
            intent != null -> {
                // CLEAR_TOP with SINGLE_TOP returns to an existing parent instance and removes the
                // screens above it instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(intent)
                finish()
                true
            }
            else -> {
                throw IllegalStateException("No Parent Activity Intent defined for this activity ${this.javaClass}")
            }
        }
    }

    private fun observeState() {
        // Null states are skipped, so renderState only receives non-null states.
        stateStore.state.observe(this, Observer { viewState ->
            viewState?.let {
                renderState(it)
            }
        })
        stateStore.events.observe(this, EventObserver {
            handleEvent(it)
        })
    }

    private fun initDependencies() {
        KoinHolder.KoinContainer.start(applicationContext)
    }

    /**
     * Each call reruns applyColors and initViews, so initViews must cope with being called again
     * through refreshToolbar or setupBackNavigation.
     */
    protected fun setupToolbar() {
        toolbar?.let {
            setSupportActionBar(toolbar)
        }
        applyColors()
        initViews()
    }

    private fun applyHomeIcon() {
        // The back arrow is tinted with the same page color as the title; nothing is set if the
        // drawable cannot be loaded.
        AppCompatResources.getDrawable(this, R.drawable.hs_beacon_ic_back)?.apply {
            this.tint(beaconColors.page)
            toolbar?.navigationIcon = this
            supportActionBar?.setHomeAsUpIndicator(this)
        }
    }

    companion object {
        private const val RESULT_FINISH_ACTIVITY = 2001
    }
}
