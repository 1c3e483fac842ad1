/*
 * Reads an optional signature and screen selector from the launching intent, turns them into a
 * config-load action for a state view model, and then routes on the state that comes back.
 * onCreate sets the layout, subscribes render to the view model's state and dispatches only on a
 * fresh start. Each route state opens a target screen and then calls closeScreen. The two error
 * states keep this screen open: the invalid-config path shows a fixed message with the toolbar,
 * and the error-state path offers a retry that runs loadConfig again. The companion start
 * functions put in exactly the extras that loadConfig reads.
 */
package com.melvinia.beacon.internal.ui.domain.config

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.Observer
import com.melvinia.beacon.internal.common.di.ViewModelKey
import com.melvinia.beacon.internal.common.nav.ArticleSearchRepository
import com.melvinia.beacon.internal.common.store.BeaconErrors
import com.melvinia.beacon.internal.common.store.StateViewModel
import com.melvinia.beacon.internal.presentation.config.ConfigAction
import com.melvinia.beacon.internal.presentation.config.ConfigState
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.core.model.BeaconSuggestionArticle
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.domain.search.BeaconSearchActivity
import com.melvinia.beacon.internal.ui.domain.suggestions.BeaconSuggestionsActivity
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

internal class BeaconConfigActivity : BeaconBaseActivity() {

  private val qualifer = named(ViewModelKey.CONFIG.name)
  /**
   * Resolved lazily through Koin with the CONFIG qualifier, so the lookup happens on first use in
   * onCreate.
   */
  private val viewModel: StateViewModel by lazy {
    getViewModel<StateViewModel>(qualifer)
  }
  /**
   * Taken from the Koin root scope; it handles the home, new-conversation and contact-form routes.
   */
  private val contactUsNavigator: ArticleSearchRepository by lazy {
    getKoin().rootScope.get<ArticleSearchRepository>()
  }
  private val errorView: BeaconMessageView by lazy {
    findViewById<BeaconMessageView>(R.id.beacon_config_error_view)
  }
  private val loadingView: BeaconLoadingView by lazy {
    findViewById<BeaconLoadingView>(R.id.beacon_config_loading_view)
  }

  /**
   * The toolbar stays hidden while loading and is shown again only by showError.
   */
  private fun loadConfig() {
    loadingView.show()
    findToolbar()?.hide()

    // A signature extra picks the signature action; the screen extra is optional on both paths.
    val config = if (intent.hasExtra(BeaconActivity.KEY_SIGNATURE)) {
      buildSignatureConfig(intent)
    } else {
      buildScreenConfig(intent)
    }

    viewModel.dispatch(config)
  }

  private fun buildSignatureConfig(intent: Intent): ConfigAction {
    val signature = intent.getStringExtra(BeaconActivity.KEY_SIGNATURE)
    // hasScreenExtra checks the activity's own intent, which is the same object that loadConfig
    // passes in.
    return if (hasScreenExtra()) {
      ConfigAction.LoadWithSignature(signature, readScreenSelector(intent))
    } else {
      ConfigAction.LoadWithSignature(signature)
    }
  }

  private fun buildScreenConfig(intent: Intent): ConfigAction.Load {
    return if (hasScreenExtra()) {
      ConfigAction.Load(readScreenSelector(intent))
    } else {
      ConfigAction.Load()
    }
  }

  private fun readScreenSelector(intent: Intent) = if (hasScreenExtra()) {
    // The cast throws ClassCastException if the extra is not a BeaconScreenSelector.
    intent.getSerializableExtra(BeaconActivity.BEACON_SCREEN_KEY) as BeaconScreenSelector
  } else {
    BeaconScreenSelector.default()
  }

  private fun hasScreenExtra() = intent.hasExtra(BeaconActivity.BEACON_SCREEN_KEY)

  private fun showError() {
    loadingView.hide()
    // The title slot is left empty, while the message and icon describe the config error.
    errorView.setCustom("", stringResolver().configErrorMessage(), R.drawable.hs_beacon_ic_config_error)
    setTitle(stringResolver().configErrorTitle())
    findToolbar()?.show()
  }

  private fun showErrorState(errors: BeaconErrors.ErrorState) {
    loadingView.hide()
    // The retry lambda runs loadConfig again, which shows the loading view and dispatches a new
    // action.
    errorView.setError(errors) { loadConfig() }
  }

  private fun showHome() {
    contactUsNavigator.navigate(this)
    closeScreen()
  }

  private fun showSuggestions() {
    BeaconSuggestionsActivity.start(this)
    closeScreen()
  }

  private fun showNewConversation() {
    contactUsNavigator.navigateToConversation(this, true)
    closeScreen()
  }

  private fun showContactForm() {
    contactUsNavigator.navigateToContactForm(this, true)
    closeScreen()
  }

  /**
   * It differs from showContactForm only in passing false instead of true.
   */
  private fun showContactUs() {
    contactUsNavigator.navigateToContactForm(this, false)
    closeScreen()
  }

  private fun showConversations(isNew: Boolean) {
    if (isNew) {
      BeaconConversationsActivity.startNew(this)
    } else {
      // The cast picks the start overload that takes a Context.
      BeaconConversationsActivity.start(this as Context)
    }
    closeScreen()
  }

  private fun showSearch(query: String) {
    startActivity(
      BeaconSearchActivity.createIntent(
        this,
        query
      )
    )
    closeScreen()
  }

  private fun showArticle(articleId: String) {
    startActivity(
      BeaconArticleActivity.createIntent(
        this,
        BeaconSuggestionArticle(articleId, "", "", "")
      )
    )
    closeScreen()
  }

  /**
   * ContactForm and ContactFormPrefilled share one route, and InvalidConfig and ErrorState are the
   * only branches that do not call closeScreen.
   */
  fun render(state: BeaconErrors) {
    when (state) {
      is ConfigState.NewConversation -> showNewConversation()
      is ConfigState.Article -> showArticle(state.articleId)
      is ConfigState.ContactUs -> showContactUs()
      is ConfigState.ContactForm, is ConfigState.ContactFormPrefilled -> showContactForm()
      is ConfigState.Suggestions -> showSuggestions()
      is ConfigState.InvalidConfig -> showError()
      is ConfigState.Home -> showHome()
      is ConfigState.Search -> showSearch(state.query)
      is ConfigState.Conversations -> showConversations(state.isNew)
      is BeaconErrors.ErrorState -> showErrorState(state)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.hs_beacon_activity_config)
    setupToolbar()

    viewModel.state().observe(
      this,
      Observer {
        // A null state is ignored.
        it?.let { render(it) }
      }
    )

    // After recreation the observer gets the view model's current state, so dispatching again is
    // skipped.
    if (savedInstanceState == null) {
      loadConfig()
    }
  }

  /**
   * Retrying goes through the error view's callback instead.
   */
  override fun reload() {
    // Nothing to do
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.hs_beacon_quit, menu)
    return super.onCreateOptionsMenu(menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      // Besides finishing, the item still falls through to the superclass handler.
      R.id.menu_close -> finish()
    }

    return super.onOptionsItemSelected(item)
  }

  companion object {

    fun start(context: Context) {
      val intent = Intent(context, BeaconConfigActivity::class.java)
      context.startActivity(intent)
    }

    /**
     * It carries only the signature, so loadConfig uses LoadWithSignature without a screen.
     */
    fun startWithSignature(
      context: Context,
      signature: String
    ) {
      val intent = Intent(context, BeaconConfigActivity::class.java)
      intent.putExtra(BeaconActivity.KEY_SIGNATURE, signature)
      context.startActivity(intent)
    }

    fun startWithScreen(
      context: Context,
      screen: BeaconScreenSelector
    ) {
      val intent = Intent(context, BeaconConfigActivity::class.java)
      intent.putExtra(BeaconActivity.BEACON_SCREEN_KEY, screen)
      context.startActivity(intent)
    }

    /**
     * Both extras are set, so loadConfig builds LoadWithSignature with the deserialized screen
     * selector.
     */
    fun startWithSignatureAndScreen(
      context: Context,
      signature: String,
      screen: BeaconScreenSelector
    ) {
      val intent = Intent(context, BeaconConfigActivity::class.java)
      intent.putExtra(BeaconActivity.KEY_SIGNATURE, signature)
      intent.putExtra(BeaconActivity.BEACON_SCREEN_KEY, screen)
      context.startActivity(intent)
    }
  }
}
