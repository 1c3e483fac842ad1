/*
 * Base activity for the beacon screens: onCreate runs the context initializer, then observes the
 * view model so each non-null state goes to render and each event to handleEvent. Subclasses
 * choose a toolbar setup method, which installs the action bar, applies the injected palette and
 * then calls their initViews. Menu icons are tinted with the toolbar text color, the home item
 * goes to the declared parent activity, and a shared result code lets a stack of these activities
 * finish together.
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
import app.event.EventObserver
import com.melvinia.beacon.core.di.koin.ContextInitializer
import com.melvinia.beacon.di.koin.KoinAccess
import com.melvinia.beacon.internal.presentation.common.actions.CloseAction
import com.melvinia.beacon.internal.presentation.extensions.ui.tintDrawable
import com.melvinia.beacon.internal.presentation.extensions.ui.tintMenu
import com.melvinia.beacon.internal.presentation.mvi.legacy.EmptyViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.StateListener
import com.melvinia.beacon.ui.R
import org.koin.core.inject

abstract class BeaconBaseActivity : AppCompatActivity(), StateListener, KoinAccess {

  /**
   * Nullable and null-checked at every use, so a layout without a toolbar works; the lookup runs
   * once on first access and is cached, so it must not be read before the content view is set.
   */
  val toolbar: Toolbar? by lazy { findViewById<Toolbar?>(R.id.toolbar) }
  val beaconRoot: View by lazy { findViewById<View>(R.id.beacon_root) }

  protected val colors: ColorPalette by inject()
  protected val presenter: BeaconPresenter by inject()
  protected val closeAction: CloseAction by inject()

  abstract fun initViews()

  /**
   * Defaults to an empty model; a subclass override is first read in onCreate, so it must be
   * usable by then.
   */
  open val viewModel: LegacyViewModel = EmptyViewModel()

  private fun observeViewModel() {
    viewModel.state.observe(
        this,
        Observer {
          it?.let { state ->
            render(state)
          }
        }
    )

    viewModel.events.observe(
        this,
        EventObserver {
          handleEvent(it)
        }
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    initializeBeacon()
    // Observing is tied to this activity's lifecycle, so states and events are delivered only
    // while it is at least started.
    observeViewModel()
  }

  private fun initializeBeacon() {
    ContextInitializer.initialize(baseContext)
  }

  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    super.onActivityResult(requestCode, resultCode, data)
    // A child that finished with the shared code makes this activity finish with it too; any other
    // result code only reaches the superclass.
    if (resultCode == BEACON_RESULT_CODE) {
      setResult(BEACON_RESULT_CODE)
      finish()
    }
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menu?.tintMenu(colors.toolbarTextColor)
    return super.onCreateOptionsMenu(menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean =
    when (item.itemId) {
      // Yields navigateToParent's true, or throws when the manifest declares no parent activity.
      android.R.id.home -> {
        navigateToParent()
      }
      R.id.menu_close -> {
        closeAction.perform(this)
      }
      else -> super.onOptionsItemSelected(item)
    }

  fun closeWithResult() {
    setResult(BEACON_RESULT_CODE)
    finish()
  }

  /**
   * The toolbar becomes the action bar before anything reads supportActionBar, and initViews runs
   * last, after the colors are applied.
   */
  private fun setupToolbar() {
    toolbar?.let { setSupportActionBar(it) }
    applyColors()
    initViews()
  }

  private fun applyHomeIcon() {
    AppCompatResources.getDrawable(this, R.drawable.hs_beacon_ic_back)?.let { upArrow ->
      upArrow.tintDrawable(colors.toolbarTextColor)
      toolbar?.navigationIcon = upArrow
      supportActionBar?.setHomeAsUpIndicator(upArrow)
    }
  }

  fun setupDefaultToolbar() {
    setupToolbar()
  }

  fun setupToolbarWithUp() {
    setupToolbar()
    applyHomeIcon()
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
  }

  /**
   * Unlike setupToolbarWithUp, this skips applyColors and initViews and does nothing when the
   * layout has no toolbar.
   */
  fun setupToolbarWithUpIfPresent() {
    if (toolbar != null) {
      setSupportActionBar(toolbar)
      applyHomeIcon()
      supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
  }

  fun disableHomeUp() {
    supportActionBar?.apply {
      setDisplayHomeAsUpEnabled(false)
      setHomeButtonEnabled(false)
    }
  }

  open fun applyColors() {
    toolbar?.setTitleTextColor(colors.toolbarTextColor)
    toolbar?.setBackgroundColor(colors.primaryColor)
    window.statusBarColor = colors.statusBarColor
  }

  fun closeWithoutAnimation() {
    overridePendingTransition(0, 0)
    finish()
  }

  fun navigateToParent(): Boolean {
    return NavUtils.getParentActivityIntent(this)?.let {
      // CLEAR_TOP with SINGLE_TOP reuses a parent instance already in the task and drops the
      // activities above it, instead of stacking a new copy.
      startActivity(it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP))
      finish()
      true
    } ?: throw IllegalStateException("No Parent Activity Intent defined for this activity ${this::class.java}")
  }

  companion object {
    // Result passed back up the activity stack so each activity closes in turn.
    private const val BEACON_RESULT_CODE = 2001
  }
}
