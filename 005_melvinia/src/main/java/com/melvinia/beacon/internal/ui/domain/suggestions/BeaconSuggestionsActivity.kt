/*
 * Shows a list of suggested articles and links, with a search box and footer actions for past
 * conversations and contacting support. onCreate inflates the layout, wires the listeners and
 * observes the view model's state. onStart then either closes the beacon or sends
 * LoadSuggestionsEvent. onStateChanged routes each emitted state to one of four outcomes: render
 * the content, open a link, hand off to contact-us and finish, or switch between the loading and
 * error views. Tapping a link row sends an event back to the view model, while tapping an article
 * row starts BeaconArticleActivity for a result that can trigger a snackbar here.
 */
package com.melvinia.beacon.internal.ui.domain.suggestions

import android.content.Context
import android.content.Intent
import android.os.Bundle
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
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer
import com.melvinia.beacon.shared.common.di.ViewModelKey
import com.melvinia.beacon.shared.common.nav.ArticleSearchRepository
import com.melvinia.beacon.shared.common.store.StateViewModel
import com.melvinia.beacon.shared.common.store.BeaconErrors
import com.melvinia.beacon.shared.presentation.suggestions.NavigationEvent
import com.melvinia.beacon.shared.presentation.suggestions.SuggestionsState
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.ExternalLinkHandler
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.domain.search.BeaconSearchActivity
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named

/**
 * Loading, message and content views are toggled together, so at most one of them is shown after
 * each state update.
 */
internal class BeaconSuggestionsActivity : BeaconBaseActivity() {

    /**
     * Resolved from Koin using the SUGGESTIONS qualifier name; lazy, so it is created on first
     * use, which is the observe call in onCreate.
     */
    private val viewModel: StateViewModel by lazy { getViewModel<StateViewModel>(named(ViewModelKey.SUGGESTIONS.name)) }
    /**
     * Supplies shouldCloseBeacon for onStart and navigateToContactUs for both the footer button
     * and the close state.
     */
    private val contactUsNavigator by lazy { getKoin().rootScope.get<ArticleSearchRepository>() }
    private val externalLinkHandler by lazy { getKoin().rootScope.get<ExternalLinkHandler>() }
    /**
     * These view lookups are lazy, so none may be read before setContentView in onCreate; an
     * earlier read would cache a null result.
     */
    private val searchView by lazy { findViewById<EditText>(R.id.search_view) }
    private val suggestionHeaderLabel by lazy { findViewById<TextView>(R.id.suggestion_header_label) }
    private val getInTouch by lazy { findViewById<TextView>(R.id.suggestion_get_in_touch) }
    private val previousMessages by lazy { findViewById<TextView>(R.id.suggestion_previous_messages) }
    private val messageView by lazy { findViewById<BeaconMessageView>(R.id.beacon_suggestions_message_view) }
    private val loadingView by lazy { findViewById<BeaconLoadingView>(R.id.beacon_suggestions_loading_view) }
    private val content by lazy { findViewById<ScrollView>(R.id.beacon_suggestions_content_container) }
    /**
     * Looks up the same id as suggestionHeaderLabel, so its show and hide calls act on the
     * TextView whose text bindTitles sets.
     */
    private val suggestionsListheader by lazy { findViewById<TextView>(R.id.suggestion_header_label) }
    private val suggestionsListContainer by lazy { findViewById<LinearLayout>(R.id.beacon_suggestions_container) }
    private val footerContainerView by lazy { findViewById<LinearLayout>(R.id.suggestion_footer_container) }

    companion object Launcher {
        /**
         * Starts the screen with a plain explicit intent that carries no extras.
         */
        fun launch(context: Context) {
            context.startActivity(Intent(context, BeaconSuggestionsActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_suggestions)
        setUpToolbar()
        bindListeners()

        // Bound to this activity's lifecycle, so states arrive only while it is started; null
        // values are skipped.
        viewModel.stateLiveData()
                .observe(this, Observer {
                    it?.run { onStateChanged(it) }
                })
    }

    /**
     * Every text comes from stringResolver; it runs again on each content state, so the labels are
     * refreshed on every render.
     */
    override fun bindTitles() {
        title = stringResolver().suggestionsTitle()
        searchView.hint = stringResolver().searchHint()
        suggestionHeaderLabel.text = stringResolver().suggestionsHeader()
        getInTouch.text = stringResolver().getInTouchLabel()
        previousMessages.text = stringResolver().previousMessagesLabel()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Runs on every return to the foreground, so suggestions are requested again each time the
     * screen becomes visible, unless the navigator says the beacon should close.
     */
    override fun onStart() {
        super.onStart()
        if (contactUsNavigator.shouldCloseBeacon()) {
            closeBeacon()
        } else {
            requestSuggestions()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_close -> {
                closeBeacon()
                true
            }
            // The toolbar up arrow behaves exactly like the back button.
            android.R.id.home -> {
                super.onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Each branch either renders a view state or hands off navigation; the loading and error
     * branches come from the shared BeaconErrors hierarchy.
     */
    fun onStateChanged(state: BeaconErrors) {
        when (state) {
            is SuggestionsState.ContentState -> renderContent(state)
            is SuggestionsState.SuggestionListState -> externalLinkHandler.openLink(state.link)
            is SuggestionsState.CloseState -> openContactUsAndClose()
            is BeaconErrors.LoadingState -> showLoading()
            is BeaconErrors.ErrorState -> showError(state)
        }
    }

    /**
     * Only that exact request and result pair shows the snackbar; every other combination falls
     * through to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 1004 is the request code used when opening an article, 2002 asks for a snackbar
        if (requestCode == 1004 && resultCode == 2002) {
            showSnackbarMessage()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun bindListeners() {
        // Accepts either the keyboard's search action or a hardware Enter key reported as
        // IME_NULL.
        searchView.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (actionId == EditorInfo.IME_NULL && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                // A hardware Enter can arrive as both a down and an up event; skipping the up
                // event gives one search per press. A null event, as sent for IME_ACTION_SEARCH,
                // also passes. Returning true consumes both events.
                if (event?.action != KeyEvent.ACTION_UP) {
                    submitSearch()
                    searchView.hideKeyboard()
                }
                return@OnEditorActionListener true
            }
            return@OnEditorActionListener false
        })

        previousMessages.setOnClickListener { openConversations() }
        getInTouch.setOnClickListener { openContactUs() }
    }

    /**
     * An empty query does nothing. The text is not trimmed, so a query of only spaces still opens
     * BeaconSearchActivity.
     */
    private fun submitSearch() {
        val query = searchView.text.toString()
        if (query.isNotEmpty()) {
            startActivity(BeaconSearchActivity.createIntent(this, query))
        }
    }

    private fun requestSuggestions() {
        viewModel.interpret(NavigationEvent.LoadSuggestionsEvent)
    }

    /**
     * The retry action in the message view sends the same load event again.
     */
    private fun showError(error: BeaconErrors.ErrorState) {
        messageView.setError(error, { requestSuggestions() })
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

    private fun openContactUs() {
        contactUsNavigator.navigateToContactUs(this, false)
    }

    /**
     * Passing true and then finishing removes this screen from the back stack after the hand-off;
     * the footer button passes false and stays.
     */
    private fun openContactUsAndClose() {
        contactUsNavigator.navigateToContactUs(this, true)
        finish()
    }

    private fun showSnackbarMessage() {
        searchView.snack(stringResolver().articleResultMessage())
    }

    /**
     * Titles are bound before the list and footer are built; the content becomes visible only once
     * both are filled.
     */
    private fun renderContent(state: SuggestionsState.ContentState) {
        bindTitles()
        renderSuggestionList(state.suggestions())
        updateFooterButtons(state)
        content.show()
        messageView.hide()
        loadingView.hide()
    }

    /**
     * removeAllViews runs before the new rows are added, because a content state can arrive again,
     * for example after each onStart. With three suggestions the container ends with exactly three
     * rows, not six.
     */
    private fun renderSuggestionList(suggestions: List<BeaconArticleSuggestion>) {
        if (suggestions.isNotEmpty()) {
            suggestionsListheader.show()
            suggestionsListContainer.removeAllViews()
            for (suggestion in suggestions) {
                addSuggestionRow(suggestion, suggestionsListContainer)
            }
            suggestionsListContainer.show()
        } else {
            suggestionsListheader.hide()
            suggestionsListContainer.hide()
        }
    }

    /**
     * The row is inflated with attachToRoot false so the parent's layout params apply, and it is
     * then added explicitly at the end.
     */
    private fun addSuggestionRow(suggestion: BeaconArticleSuggestion, group: ViewGroup) {
        val row = LayoutInflater.from(group.context)
                .inflate(R.layout.hs_beacon_view_suggestion_item, group, false)
        val label: TextView = row.findViewById(R.id.suggestion_item_label)
        val icon: AppCompatImageView = row.findViewById(R.id.suggestion_item_icon)

        // Link rows show the suggestion's text with the link icon; article rows show its name with
        // the document icon.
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

    /**
     * Example: previous messages true and get-in-touch false shows the footer with only the
     * previous-messages button; both false hides the whole footer.
     */
    private fun updateFooterButtons(state: SuggestionsState.ContentState) {
        if (!state.showPreviousMessages() && !state.showGetInTouch()) {
            footerContainerView.hide()
        } else {
            footerContainerView.show()
            if (state.showPreviousMessages()) {
                previousMessages.show()
            } else {
                previousMessages.hide()
            }
            if (state.showGetInTouch()) {
                getInTouch.show()
            } else {
                getInTouch.hide()
            }
        }
    }

    /**
     * A link is sent to the view model rather than opened here; the opening happens when a
     * SuggestionListState reaches onStateChanged.
     */
    private fun openSuggestion(suggestion: BeaconArticleSuggestion) {
        if (suggestion.isLink) {
            val suggestionArticle = suggestion.suggestion
            viewModel.interpret(NavigationEvent.OpenUrlEvent(suggestionArticle.url))
        } else {
            val suggestionArticle = suggestion.suggestion
            startActivityForResult(
                    BeaconArticleActivity.createIntent(
                            baseContext,
                            suggestionArticle
                    ),
                    1004
            )
            // Passing zero for both animations makes the switch to the article screen instant.
            overridePendingTransition(0, 0)
        }
    }

}
