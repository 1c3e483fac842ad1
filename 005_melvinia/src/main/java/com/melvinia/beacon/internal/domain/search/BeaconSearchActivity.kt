/*
 * Runs the article search screen. A query comes from the launching intent or from the keyboard
 * search action and is sent to a view model as a search action. The view states it emits are drawn
 * as a result list, an empty message or an error. An endless scroll listener asks for further
 * pages with the current query and an offset, and state rendering tells that listener when a page
 * has arrived or the last page was reached. The query field is shared by the editor, intent
 * handling, paging and retry, and onCreate must run first because the scroll listener is assigned
 * there.
 */
package com.melvinia.beacon.internal.domain.search

import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.melvinia.beacon.app.di.ArticleKind
import com.melvinia.beacon.app.navigation.NavHelper
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.common.recycler.EndlessScrollListener
import com.melvinia.beacon.internal.common.widget.BeaconDataView
import com.melvinia.beacon.internal.common.widget.ClearableEditText
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch
import com.melvinia.beacon.internal.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.extensions.applyBeaconColor
import com.melvinia.beacon.internal.extensions.handleUpFromSecondary
import com.melvinia.beacon.internal.extensions.hideKeyboard
import com.melvinia.beacon.internal.extensions.setTextAndSelect
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ResultsState
import com.melvinia.beacon.internal.store.SearchAction
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.ui.R
import org.koin.core.qualifier.named

internal class BeaconSearchActivity : BeaconBaseActivity() {

    private val dataView by lazy { findViewById<BeaconDataView>(R.id.beacon_data_view) }
    private val searchView by lazy { findViewById<ClearableEditText>(R.id.search_view) }
    private val messageFab by lazy { findViewById<FloatingActionButton>(R.id.get_in_touch) }
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.beacon_data_recycler_view) }
    /**
     * Resolved on first access by the provider object, which looks up the view model in Koin under
     * the SEARCH qualifier name, tied to this activity's lifecycle.
     */
    private val viewModel: BeaconViewModel by lazy(BeaconViewModelProvider(this, named(ArticleKind.SEARCH.name)))
    private val navHelper: NavHelper by lazy(NavHelperProvider(this))

    /**
     * Result taps go to openArticle, which starts the article screen for a result.
     */
    private val adapter = SearchResultsAdapter(
        onClick = { openArticle(it) },
        colorStyle = colorStyle
    )

    /**
     * Assigned in onCreate, so onDestroy, performSearch and every rendering path that touches it
     * must run after onCreate.
     */
    private lateinit var moreItemsScrollListener: EndlessScrollListener
    /**
     * An empty value means no search has been made yet. This lets handleSearchIntent act only once
     * and turns performSearch into a no-op.
     */
    private var query = ""

    //region Activity methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_search)
        setupToolbar()

        // LiveData delivers states only while this activity is at least started; null values are
        // skipped.
        viewModel.viewState.observe(this, Observer {
            if (it != null) {
                renderState(it)
            }
        })

        bindSearchEditor()
        bindFab()

        dataView.bindAdapter(adapter)

        // The cast requires the recycler's layout manager to be a LinearLayoutManager; any other
        // manager throws ClassCastException here.
        moreItemsScrollListener = object : EndlessScrollListener(recyclerView.layoutManager as LinearLayoutManager) {
            override fun onLoadMore(offset: Int, totalItemsCount: Int, view: RecyclerView) {
                // Reads the query field when the page is requested, so later pages use the most
                // recently submitted query.
                viewModel.dispatch(SearchAction.LoadMoreAction(query, offset))
            }
        }

        recyclerView.addOnScrollListener(moreItemsScrollListener)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, but handleSearchIntent acts only while query is empty. Returning
        // from an article, or resuming after a restore that brought back a query, therefore does
        // not search again.
        handleSearchIntent(intent)
    }

    override fun updateTitleAndHint() {
        title = strings.searchTitle()
        searchView.hint = strings.searchHint()
    }

    override fun onDestroy() {
        // Detached before super.onDestroy, so the listener, which captures this activity, stops
        // receiving scroll events.
        recyclerView.removeOnScrollListener(moreItemsScrollListener)
        super.onDestroy()
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                handleUpFromSecondary()
                return true
            }
            R.id.menu_close -> {
                kill()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // Saved under the same keys that onRestoreInstanceState reads, so the list and the query
        // survive recreation.
        outState?.putParcelableArrayList("com.melvinia.beacon.SAVE_ARTICLES_LIST", adapter.articles as ArrayList<out Parcelable>)
        outState?.putString("com.melvinia.beacon.SAVE_STRING_QUERY", query)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)

        if (savedInstanceState != null) {
            val articles =
                savedInstanceState.getParcelableArrayList<BeaconArticleSearch>("com.melvinia.beacon.SAVE_ARTICLES_LIST")

            // A missing key gives an empty query, which lets the next onResume search again from
            // the intent extra.
            query = savedInstanceState.getString("com.melvinia.beacon.SAVE_STRING_QUERY") ?: ""

            if (articles != null) {
                // Refills the adapter from the saved list without dispatching a search.
                showSearchResults(articles)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a result for the article request started in openArticle that comes back with result
        // code 2002 shows the feedback snackbar; every other result goes to the base class.
        if (requestCode == 1004 && resultCode == 2002) {
            showSnackbarMessage()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
    //endregion


    private fun bindSearchEditor() {
        searchView.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, event ->
            val action = actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_NULL && event.keyCode == KeyEvent.KEYCODE_ENTER
            // Accepts the IME search action, or Enter delivered as IME_NULL; && binds tighter than
            // ||. Any other action is not consumed.
            if (!action) {
                return@OnEditorActionListener false
            }

            // Taken from the field before performSearch, which does nothing when the text is
            // empty.
            query = searchView.text.toString()

            searchView.hideKeyboard()
            performSearch()
            return@OnEditorActionListener true
        })
    }

    private fun bindFab() {
        messageFab.setOnClickListener {
            navHelper.showAsk(this, isCalledFromChatOrCombinedMode = false)
        }

        messageFab.applyBeaconColor(colorStyle)
    }

    private fun handleSearchIntent(intent: Intent) {
        val query = intent.getStringExtra("com.melvinia.beacon.SEARCH_TERM")

        // Example: with an extra of "wifi" and no current query, the field is filled and a search
        // runs. After that, query is "wifi", so later resumes skip this block.
        if (this.query.isEmpty() && !query.isNullOrEmpty()) {
            searchView.setTextAndSelect(query)
            this.query = query
            performSearch()
        }
    }

    private fun performSearch() {
        if (query.isNotEmpty()) {
            // Puts the query back into the field and selects it, so a retry from the error view
            // shows the term being searched.
            searchView.setTextAndSelect(query)

            // Paging state and old rows are cleared before dispatching, so the first page of the
            // new query is not appended to the previous results.
            moreItemsScrollListener.reset()
            adapter.clear()
            viewModel.dispatch(SearchAction.SearchQueryAction(query))
        }
    }

    private fun openArticle(search: BeaconArticleSearch) {
        val baseContext = baseContext
        startActivityForResult(
            BeaconArticleActivity.createIntent(
                baseContext,
                search
            ), 1004
        )
    }

    private fun showSnackbarMessage() {
        val snackbar = Snackbar.make(
            searchView, strings.articleFeedbackMessage(),
            Snackbar.LENGTH_LONG
        )
        snackbar.show()
    }


    //region State
    private fun renderState(state: ViewState) {
        when (state) {
            is ResultsState.ResultsLoaded -> showResults(state)
            is ResultsState.LoadMoreResult -> showLoadMoreResult(state)
            is ResultsState.EmptyResults -> showEmptyState(state.suggestMessage)
            is ViewState.ClearedState -> showLoadingState()
            is ViewState.EmptyState -> showListError()
            is ViewState.LoadingState -> dataView.showLoading()
            is ViewState.ErrorState -> showErrorState(state)
        }
    }

    private fun showErrorState(errorState: ViewState.ErrorState) {
        // The retry callback reruns performSearch with the same query, which resets paging and
        // clears the list again.
        dataView.showError(errorState) {
            performSearch()
        }
        messageFab.hide()
    }

    private fun showListError() {
        // Ends the pending page load in both the adapter and the scroll listener before showing
        // the message.
        adapter.hideLoadingMore()
        moreItemsScrollListener.loadingDone()
        val snackbar = Snackbar.make(
            recyclerView, strings.errorMessage(),
            Snackbar.LENGTH_LONG
        )
        snackbar.show()
    }

    private fun showLoadingState() {
        adapter.showLoadingMore()
    }

    private fun showLoadMoreResult(loadMore: ResultsState.LoadMoreResult) {
        adapter.hideLoadingMore()
        moreItemsScrollListener.loadingDone()
        // When hasMore is false, the listener is told the last page was reached, as showResults
        // does for the first page.
        if (!loadMore.hasMore) {
            moreItemsScrollListener.lastPageReached()
        }
        adapter.addItems(loadMore.items)
    }

    private fun showResults(loaded: ResultsState.ResultsLoaded) {
        updateTitleAndHint()
        if (!loaded.hasMore) {
            moreItemsScrollListener.lastPageReached()
        }
        // Items are appended to an adapter that performSearch has already cleared, so they form
        // the first page.
        adapter.addItems(loaded.items)
        recyclerView.scheduleLayoutAnimation()
        dataView.showList()
        setFabVisible(loaded.showGetInTouch)
    }

    private fun showSearchResults(list: List<BeaconArticleSearch>) {
        adapter.clear()
        adapter.addItems(list)
    }

    private fun showEmptyState(showAction: Boolean) {
        // Example: with body "B", option "O" and get-in-touch "G", true gives "B  O G" (two spaces
        // after B) and false gives "B ".
        val text = "${strings.searchEmptyBody()} " + if (showAction) {
            " ${strings.searchToSeeOtherOption()} ${strings.getInTouch()}"
        } else {
            ""
        }
        dataView.showEmpty(strings.searchEmptyHeadline(), text)
        // The message button is shown only when the empty text points to the get-in-touch option.
        setFabVisible(showAction)
    }

    private fun setFabVisible(visible: Boolean) {
        if (visible) {
            messageFab.show()
        } else {
            messageFab.hide()
        }
    }
    //endregion

    companion object SearchIntentFactory {
        fun createIntent(context: Context, query: String): Intent {
            val intent = Intent(context, BeaconSearchActivity::class.java)
            intent.putExtra("com.melvinia.beacon.SEARCH_TERM", query)
            // If a search screen is already in the task, the activities above it are cleared when
            // this intent starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            return intent
        }
    }

}
