/*
 * Shows a screen of help suggestions with a search box and footer links to past conversations and
 * chat, driven by a view model that publishes view states. onCreate inflates the layout, wires the
 * listeners and observes the view model. onStart then either closes the screen or dispatches
 * LoadSuggestions. Each incoming state is routed through onStateChanged, which shows one of three
 * panels: content, loading or message. Tapping a link row sends an OpenLink action back to the
 * view model, while an article row starts the article screen for a result that may trigger a
 * snackbar.
 */
package com.melvinia.beacon.internal.domain.suggestions

import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.AppCompatImageView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.melvinia.beacon.shared.navigation.NavHelper
import com.melvinia.beacon.shared.qualifiers.ArticleKind
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.common.ExternalLinkHandler
import com.melvinia.beacon.internal.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.domain.search.BeaconSearchActivity
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.hideKeyboard
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.SuggestionsState
import com.melvinia.beacon.internal.store.ViewAction
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class BeaconSuggestionsActivity : BeaconBaseActivity() {

    /**
     * Starts the screen with a plain intent carrying no extras; everything it shows comes from the
     * view model once the screen starts.
     */
    companion object Launcher {

        fun launch(context: Context) {
            context.startActivity(Intent(context, BeaconSuggestionsActivity::class.java))
        }
    }

    /**
     * The qualifier named after ArticleKind.SUGGESTIONS picks the suggestions-specific
     * BeaconViewModel binding rather than any other registered under the same type.
     */
    private val viewModel: BeaconViewModel by viewModel(named(ArticleKind.SUGGESTIONS.name))
    private val navHelper: NavHelper by inject()
    private val externalLinkHandler: ExternalLinkHandler by inject()

    /**
     * These views are looked up lazily on first access, so they must not be touched before
     * setContentView in onCreate; an earlier lookup would find no view and fail the non-null type.
     */
    private val searchView: EditText by lazy { findViewById<EditText>(R.id.search_view) }
    private val suggestionHeaderLabel: TextView by lazy { findViewById<TextView>(R.id.suggestion_header_label) }
    private val getInTouch: TextView by lazy { findViewById<TextView>(R.id.suggestion_get_in_touch) }
    private val previousMessages: TextView by lazy { findViewById<TextView>(R.id.suggestion_previous_messages) }

    private val messageView: BeaconMessageView by lazy { findViewById<BeaconMessageView>(R.id.beacon_suggestions_message_view) }
    private val loadingView: BeaconLoadingView by lazy { findViewById<BeaconLoadingView>(R.id.beacon_suggestions_loading_view) }
    private val content: ScrollView by lazy { findViewById<ScrollView>(R.id.beacon_suggestions_content_container) }

    /**
     * This resolves the same id as suggestionHeaderLabel, so both properties refer to one view:
     * bindLabels sets its text and renderSuggestions toggles its visibility.
     */
    private val suggestionsListheader: TextView by lazy { findViewById<TextView>(R.id.suggestion_header_label) }
    private val suggestionsListContainer: LinearLayout by lazy { findViewById<LinearLayout>(R.id.beacon_suggestions_container) }
    private val footerContainerView: LinearLayout by lazy { findViewById<LinearLayout>(R.id.suggestion_footer_container) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_suggestions)
        setupToolbar()
        bindListeners()
        // Observing with this activity as lifecycle owner delivers states only while it is
        // started; null states are skipped.
        viewModel.viewState.observe(this, Observer { state ->
            state?.let {
                onStateChanged(it)
            }
        })
    }

    /**
     * Called from showContent on every content state, so all labels are re-read from properties on
     * each render.
     */
    override fun bindLabels() {
        title = properties.title
        searchView.hint = properties.searchHint
        suggestionHeaderLabel.text = properties.suggestionsHeader
        getInTouch.text = properties.getInTouchText
        previousMessages.text = properties.previousMessagesText
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Runs on every start, including a return from the article or search screens. Each start
     * therefore either closes the screen when chat is available or dispatches a fresh load.
     */
    override fun onStart() {
        super.onStart()
        if (navHelper.isChatAvailable()) {
            closeActivity()
        } else {
            loadSuggestions()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_close -> {
                closeActivity()
                true
            }
            // The toolbar up arrow behaves exactly like the system back button.
            android.R.id.home -> {
                super.onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The article screen reports back with result code 2002 when a message should be shown
        if (requestCode == 1004 && resultCode == 2002) {
            showSnackbar()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun bindListeners() {
        // The action is consumed for the keyboard search action, and also for IME_NULL with an
        // Enter key event. Because && binds tighter than ||, event is only read when actionId is
        // IME_NULL.
        searchView.setOnEditorActionListener { _, actionId, event ->
            when {
                actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_NULL && event.keyCode == KeyEvent.KEYCODE_ENTER -> {
                    performSearch()
                    searchView.hideKeyboard()
                    true
                }
                else -> false
            }
        }

        previousMessages.setOnClickListener { openConversations() }
        getInTouch.setOnClickListener { openChat() }
    }

    /**
     * An empty query starts nothing, though the caller still hides the keyboard. A whitespace-only
     * query such as "  " is not empty and is searched.
     */
    private fun performSearch() {
        val query = searchView.text.toString()
        if (query.isNotEmpty()) {
            startActivity(BeaconSearchActivity.createIntent(this, query))
        }
    }

    private fun loadSuggestions() {
        viewModel.dispatch(ViewAction.LoadSuggestions)
    }

    /**
     * States not listed fall into the empty branch, so the panels stay as they were.
     */
    override fun onStateChanged(state: ViewState) {
        when (state) {
            is SuggestionsState.Content -> showContent(state)
            is SuggestionsState.Loaded -> externalLinkHandler.openLink(state.suggestions)
            is SuggestionsState.ChatRedirect -> openChatAndFinish()
            is ViewState.LoadingState -> showLoading()
            is ViewState.ErrorState -> showError(state)
            else -> {
            }
        }
    }

    private fun showError(state: ViewState.ErrorState) {
        // The retry callback re-dispatches LoadSuggestions, which normally leads through a loading
        // state back to content or error.
        messageView.setError(state, tryAgainDispatch = { loadSuggestions() })
        content.hide()
        loadingView.hide()
    }

    private fun showLoading() {
        loadingView.show()
        messageView.hide()
        content.hide()
    }

    private fun openConversations() {
        BeaconConversationsActivity.launch(this)
    }

    private fun openChat() {
        navHelper.openChat(this, finishActivity = false)
    }

    /**
     * Finishing after handing off to chat keeps back navigation from returning to this screen.
     */
    private fun openChatAndFinish() {
        navHelper.openChat(this, finishActivity = true)
        finish()
    }

    private fun showSnackbar() {
        Snackbar.make(searchView, properties.message, Snackbar.LENGTH_LONG).show()
    }

    private fun showContent(contentState: SuggestionsState.Content) {
        bindLabels()
        renderSuggestions(contentState.suggestions)
        updateFooter(contentState)
        content.show()
        messageView.hide()
        loadingView.hide()
    }

    /**
     * Old rows are removed before adding, so repeated content states, for example one per onStart,
     * do not duplicate rows. An empty list only hides the header and container and leaves earlier
     * rows inside.
     */
    private fun renderSuggestions(list: List<BeaconArticleSuggestion>) {
        if (list.isNotEmpty()) {
            suggestionsListheader.show()
            suggestionsListContainer.removeAllViews()
            list.forEach { suggestion ->
                addSuggestionRow(suggestion, suggestionsListContainer)
            }
            suggestionsListContainer.show()
        } else {
            suggestionsListheader.hide()
            suggestionsListContainer.hide()
        }
    }

    private fun addSuggestionRow(suggestion: BeaconArticleSuggestion, group: ViewGroup) {
        // Inflating with attachToRoot false returns the row itself, so the click listener is set
        // on the row before addView attaches it with the parent's layout params.
        val row = LayoutInflater.from(group.context).inflate(R.layout.hs_beacon_view_suggestion_item, group, false)
        val label = row.findViewById<TextView>(R.id.suggestion_item_label)
        val icon = row.findViewById<AppCompatImageView>(R.id.suggestion_item_icon)

        // Link suggestions show their text with a link icon; all others show their name with a
        // document icon.
        if (suggestion.isLink) {
            label.text = suggestion.suggestion.text
            icon.setImageResource(R.drawable.hs_beacon_ic_suggestion_link)
        } else {
            label.text = suggestion.suggestion.name
            icon.setImageResource(R.drawable.hs_beacon_ic_suggestion_doc)
        }

        row.setOnClickListener { openSuggestion(suggestion) }
        group.addView(row)
    }

    private fun updateFooter(contentState: SuggestionsState.Content) {
        // With showPreviousMessages true and showGetInTouch false, the footer is shown with
        // previous messages visible and get-in-touch hidden. With both false, the whole footer is
        // hidden and its children keep whatever visibility they had.
        when {
            contentState.showPreviousMessages || contentState.showGetInTouch -> {
                footerContainerView.show()

                if (contentState.showPreviousMessages) {
                    previousMessages.show()
                } else {
                    previousMessages.hide()
                }

                if (contentState.showGetInTouch) {
                    getInTouch.show()
                } else {
                    getInTouch.hide()
                }
            }
            else -> footerContainerView.hide()
        }
    }

    private fun openSuggestion(suggestion: BeaconArticleSuggestion) {
        if (suggestion.isLink) {
            // A link goes back through the view model as an OpenLink action carrying the url.
            viewModel.dispatch(ViewAction.OpenLink(suggestion.suggestion.url))
        } else {
            // The article screen is started for a result with the same request code that
            // onActivityResult checks. Passing 0, 0 to overridePendingTransition turns off the
            // transition animation.
            startActivityForResult(BeaconArticleActivity.createIntent(baseContext, suggestion.suggestion), 1004)
            overridePendingTransition(0, 0)
        }
    }
}
