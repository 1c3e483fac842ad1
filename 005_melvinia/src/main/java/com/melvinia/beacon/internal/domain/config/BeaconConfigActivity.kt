/*
 * Resolves which Beacon screen to open, then hands off to it. A loading view is shown, a request
 * is built from the intent extras set by one of the start overloads, and the request is dispatched
 * to a view model. Each non-null view state goes to render. Content states start the matching
 * activity and then call closeScreen; error states show the error view. setContentView must run
 * before either lazy view is first used, and the observer is registered before loadConfig
 * dispatches.
 */
package com.melvinia.beacon.internal.domain.config

import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.core.model.BeaconSuggestionArticle
import com.melvinia.beacon.internal.di.ArticleKind
import com.melvinia.beacon.internal.domain.NavHelper
import com.melvinia.beacon.internal.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.domain.search.BeaconSearchActivity
import com.melvinia.beacon.internal.domain.suggestions.BeaconSuggestionsActivity
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ContentState
import com.melvinia.beacon.internal.store.SignatureRequest
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class BeaconConfigActivity : BeaconBaseActivity() {

    /**
     * Resolved with the ArticleKind.CONFIG name as qualifier, so this is the BeaconViewModel
     * instance registered under that name.
     */
    private val viewModel: BeaconViewModel by viewModel(named(ArticleKind.CONFIG.name))

    private val navHelper: NavHelper by inject()
    /**
     * Both views are looked up lazily by id in the inflated layout, so their first access must
     * come after setContentView in onCreate.
     */
    private val errorView: BeaconMessageView by
        lazy { findViewById<BeaconMessageView>(R.id.beacon_config_error_view) }
    private val loadingView: BeaconLoadingView by
        lazy { findViewById<BeaconLoadingView>(R.id.beacon_config_loading_view) }

    companion object {

        /**
         * The four overloads differ only in which extras they set: signature only, signature plus
         * screen, neither, or screen only. loadConfig later reads exactly these extras to pick the
         * request type.
         */
        fun start(context: Context, signature: String) {
            val intent = Intent(context, BeaconConfigActivity::class.java)
            intent.putExtra(BeaconActivity.KEY_SIGNATURE, signature)
            context.startActivity(intent)
        }

        fun start(context: Context, signature: String, screen: BeaconScreenSelector) {
            val intent = Intent(context, BeaconConfigActivity::class.java)
            intent.putExtra(BeaconActivity.KEY_SIGNATURE, signature)
            intent.putExtra(BeaconActivity.BEACON_SCREEN_KEY, screen)
            context.startActivity(intent)
        }

        fun start(context: Context) {
            val intent = Intent(context, BeaconConfigActivity::class.java)
            context.startActivity(intent)
        }

        fun start(context: Context, screen: BeaconScreenSelector) {
            val intent = Intent(context, BeaconConfigActivity::class.java)
            intent.putExtra(BeaconActivity.BEACON_SCREEN_KEY, screen)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_config)
        setupToolbar()

        // Null states are skipped, so render only ever sees a concrete ViewState.
        viewModel.viewState.observe(this, Observer {
            if (null != it) {
                render(it)
            }
        })

        // Load on first creation, or when the view model holds no state yet. After recreation a
        // retained view model's LiveData redelivers its last state, so that case is not repeated.
        if (savedInstanceState == null || viewModel.viewState.value == null) {
            loadConfig()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The close item finishes the activity, but the result still comes from super for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_close) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Also serves as the retry action from showError, so each retry shows the loader, hides the
     * toolbar and dispatches a fresh request.
     */
    private fun loadConfig() {
        loadingView.show()
        toolbar()?.hide()

        // The signature extra takes priority. With signature and screen the result is
        // SignedScreenRequest(signature, selector). With only a screen it is
        // ScreenRequest(selector). With neither it is ScreenRequest().
        val request = if (intent.hasExtra(BeaconActivity.KEY_SIGNATURE)) {
            signatureRequest(intent)
        } else {
            screenRequest(intent)
        }

        viewModel.dispatch(request)
    }

    private fun signatureRequest(intent: Intent): SignatureRequest {
        val signature = intent.getStringExtra(BeaconActivity.KEY_SIGNATURE)
        return if (hasScreenSelector()) {
            SignatureRequest.SignedScreenRequest(signature, screenSelector(intent))
        } else {
            SignatureRequest.SignedScreenRequest(signature)
        }
    }

    private fun screenRequest(intent: Intent) = if (hasScreenSelector()) {
        SignatureRequest.ScreenRequest(screenSelector(intent))
    } else {
        SignatureRequest.ScreenRequest()
    }

    /**
     * The extra is cast to BeaconScreenSelector. If the extra is absent,
     * BeaconScreenSelector.default() is returned instead.
     */
    private fun screenSelector(intent: Intent) = if (hasScreenSelector()) {
        intent.getSerializableExtra(BeaconActivity.BEACON_SCREEN_KEY) as BeaconScreenSelector
    } else {
        BeaconScreenSelector.default()
    }

    /**
     * Checks the activity's own intent, not the intent passed to the request builders.
     */
    private fun hasScreenSelector() = intent.hasExtra(BeaconActivity.BEACON_SCREEN_KEY)

    /**
     * Handles ContentState.Error. It shows a fixed configuration error message and icon with an
     * empty title. It also sets the activity title and shows the toolbar again, after loadConfig
     * hid it.
     */
    private fun showErrorState() {
        loadingView.hide()

        errorView.setCustom(
            title = "",
            message = stringResolver().configErrorMessage(),
            customIcon = R.drawable.hs_beacon_ic_config_error
        )
        title = stringResolver().configErrorTitle()
        toolbar()?.show()
    }

    /**
     * Handles ViewState.ErrorState by giving the error view a retry callback. The toolbar stays
     * hidden here, unlike in showErrorState.
     */
    private fun showError(errorState: ViewState.ErrorState) {
        loadingView.hide()

        errorView.setError(errorState) {
            loadConfig()
        }
    }

    private fun openHome() {
        navHelper.openHome(this)
        closeScreen()
    }

    private fun openSuggestions() {
        BeaconSuggestionsActivity.start(this)
        closeScreen()
    }

    /**
     * Same navigation call as openHome, with true as the extra argument.
     */
    private fun openInbox() {
        navHelper.openHome(this, true)
        closeScreen()
    }

    /**
     * The cast picks the start overload that takes a Context, while openMessage passes the
     * activity type directly.
     */
    private fun openMessageWithContext() {
        BeaconSendMessageActivity.start(this as Context)
        closeScreen()
    }

    private fun openMessage() {
        BeaconSendMessageActivity.start(this)
        closeScreen()
    }

    /**
     * newConversation chooses between the new-conversation entry and the plain conversations list.
     * Both paths call closeScreen.
     */
    private fun openConversations(newConversation: Boolean) {
        if (newConversation) {
            BeaconConversationsActivity.startForNewConversation(this)
        } else {
            BeaconConversationsActivity.start(this as Context)
        }
        closeScreen()
    }

    private fun openSearch(query: String) {
        startActivity(BeaconSearchActivity.newIntent(this, query))
        closeScreen()
    }

    private fun openArticle(articleId: String) {
        // Only the article id is known at this point, so the other three article fields are passed
        // as empty strings.
        startActivity(BeaconArticleActivity.newIntent(this, BeaconSuggestionArticle(articleId, "", "", "")))
        closeScreen()
    }

    /**
     * Left empty, so the title is changed only by showErrorState.
     */
    override fun updateTitle() {
    }

    /**
     * Inbox and Conversations both open the inbox. Since when is used as a statement, a state not
     * listed here does nothing.
     */
    fun render(state: ViewState) {
        when (state) {
            is ContentState.Inbox -> openInbox()
            is ContentState.Conversations -> openInbox()
            is ContentState.ShowConversations -> openConversations(state.newConversation)
            is ContentState.Suggestions -> openSuggestions()
            is ContentState.Message -> openMessage()
            is ContentState.Article -> openArticle(state.articleId)
            is ContentState.Home -> openHome()
            is ContentState.Search -> openSearch(state.query)
            is ContentState.MessageWithContext -> openMessageWithContext()
            is ContentState.Error -> showErrorState()
            is ViewState.ErrorState -> showError(state)
        }
    }
}
