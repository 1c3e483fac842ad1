/*
 * Runs an article search screen: a query typed into the search field, or passed in with the
 * launching intent, is sent to a view model, and each state it emits is drawn as results, an empty
 * view, an error, a loading view or a snackbar. The `query` field is the shared state. New
 * searches, page requests, retries and saving all read it, and handleIntent only searches while it
 * is empty. Before each new query, performSearch resets the pagination listener and clears the
 * adapter, so later pages append to a fresh list. moreItemsScrollListener is set in onCreate and
 * must exist before any search or state callback runs.
 */
package com.melvinia.beacon.internal.ui.domain.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
import android.view.inputmethod.EditorInfo.IME_NULL
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.melvinia.beacon.internal.common.di.ViewModelKey
import com.melvinia.beacon.internal.common.nav.ContactUsNavigatorContract
import com.melvinia.beacon.internal.common.store.BeaconErrors
import com.melvinia.beacon.internal.common.store.BeaconViewModelContract
import com.melvinia.beacon.internal.presentation.search.SearchAction
import com.melvinia.beacon.internal.presentation.search.SearchResult
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.list.EndlessScrollListener
import com.melvinia.beacon.internal.ui.common.widget.BeaconDataView
import com.melvinia.beacon.internal.ui.common.widget.ClearableEditText
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.handleUpFromSecondary
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.setTextAndSelect
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

internal class BeaconSearchActivity : BeaconBaseActivity() {

    /**
     * These lazy lookups only work after setContentView in onCreate; touching them earlier finds
     * no view.
     */
    private val dataView: BeaconDataView by lazy {
        findViewById<BeaconDataView>(R.id.beacon_data_view)
    }

    private val searchView: ClearableEditText by lazy {
        findViewById<ClearableEditText>(R.id.search_view)
    }

    private val messageFab: FloatingActionButton by lazy {
        findViewById<FloatingActionButton>(R.id.get_in_touch)
    }

    private val recyclerView: RecyclerView by lazy {
        findViewById<RecyclerView>(R.id.beacon_data_recycler_view)
    }

    /**
     * Resolved through Koin under the qualifier named after ViewModelKey.SEARCH; its state is
     * observed in onCreate.
     */
    private val viewModel: BeaconViewModelContract by lazy {
        getViewModel<BeaconViewModelContract>(named(ViewModelKey.SEARCH.name))
    }

    private val contactUsNavigator: ContactUsNavigatorContract by lazy {
        this.getKoin().rootScope.get<ContactUsNavigatorContract>()
    }

    /**
     * Set in onCreate and used by performSearch, onDestroy and the state renderers, so none of
     * them may run before onCreate.
     */
    private lateinit var moreItemsScrollListener: EndlessScrollListener

    /**
     * Built at field initialisation with the base class's beaconColors; tapping a row calls
     * openArticle for that item.
     */
    private val adapter =
        SearchAdapter({ openArticle(it) }, beaconColors)

    /**
     * Empty means no search has been made yet, which is the condition handleIntent checks before
     * searching from the intent.
     */
    private var query: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.hs_beacon_activity_search)
        onViewReady()

        // Null states are ignored; every other state goes to renderState.
        viewModel.state().observe(this, Observer {
            it?.let { renderState(it) }
        })

        setupSearchInput()
        setupMessageFab()

        dataView.bindAdapter(adapter)

        // The cast requires the recycler's layout manager to be a LinearLayoutManager by this
        // point; any other value throws here.
        moreItemsScrollListener = PaginationScrollListener(recyclerView.layoutManager as LinearLayoutManager)
        recyclerView.addOnScrollListener(moreItemsScrollListener)
    }

    override fun onResume() {
        super.onResume()

        // Runs after onRestoreInstanceState, so a restored query stops the intent's search term
        // from triggering a second search.
        handleIntent(intent)
    }

    override fun updateToolbar() {
        title = store.searchTitle()
        searchView.hint = store.searchHint()
    }

    override fun onDestroy() {
        // Removed before super so the listener does not outlive the recycler it watches.
        recyclerView.removeOnScrollListener(moreItemsScrollListener)

        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        when (item.itemId) {
            android.R.id.home -> {
                handleUpFromSecondary()
                true
            }
            R.id.menu_close -> {
                onCloseClicked()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    override fun onSaveInstanceState(outState: Bundle) {
        // The loaded list and the query are saved so that recreation can redraw the same results
        // without a new request.
        outState.putParcelableArrayList(
            SAVE_ARTICLES_LIST,
            adapter.items() as ArrayList<out Parcelable>
        )
        outState.putString(SAVE_STRING_QUERY, query)

        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val articles = savedInstanceState.getParcelableArrayList<BeaconArticleSearch>(
            SAVE_ARTICLES_LIST
        )

        // A missing query becomes empty, which lets handleIntent search from the intent again.
        query = savedInstanceState.getString(SAVE_STRING_QUERY) ?: ""

        // setArticles clears first, so the restored list replaces whatever the adapter already
        // held.
        articles?.let {
            setArticles(it)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 1004: article screen request, 2002: the article screen asks for a message to be shown
        if (requestCode == 1004 &&
            resultCode == 2002) {
            showMessage()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Any state not listed falls through and changes nothing. For example, ResultsEmpty with
     * showMessageButton() true calls showEmptyState(true), which adds the contact prompt and shows
     * the button.
     */
    fun renderState(state: BeaconErrors) {
        when (state) {
            is SearchResult.ResultsLoaded -> showSearchResults(state)
            is SearchResult.ResultsError -> handleSearchFailure(state)
            is SearchResult.ResultsEmpty -> showEmptyState(state.showMessageButton())
            is BeaconErrors.ReadyState -> hideLoadingMore()
            is BeaconErrors.NoResultsState -> showNoResults()
            is BeaconErrors.LoadingState -> dataView.showLoading()
            is BeaconErrors.ErrorState -> showError(state)
        }
    }
    private fun setupSearchInput() {
        searchView.setOnEditorActionListener({ _, actionId, keyEvent ->
            when (actionId) {
                IME_ACTION_SEARCH, IME_NULL -> {
                    // IME_NULL is reported for hardware keys; any key other than Enter returns
                    // false so it is passed on.
                    if (actionId == IME_NULL && keyEvent.keyCode != KeyEvent.KEYCODE_ENTER) {
                        return@setOnEditorActionListener false
                    }

                    // The text is read before the search runs; empty text leaves the current
                    // results as they are. A hardware Enter searches on key down only.
                    if (keyEvent?.action != KeyEvent.ACTION_UP) {
                        val text = searchView.text.toString()
                        if (text.isNotEmpty()) query = text
                        searchView.hideKeyboard()
                        performSearch()
                    }

                    // Both the key-down and key-up of Enter are consumed, even though only one of
                    // them searches.
                    true
                }
                else -> false
            }
        })
    }

    private fun setupMessageFab() {
        messageFab.setOnClickListener { contactUsNavigator.openContactUs(this, false) }
        messageFab.applyBeaconColor(beaconColors)
    }

    private fun handleIntent(intent: Intent) {
        val searchString = intent.getStringExtra(BEACON_EXTRA_SEARCH_TERM)
        // This only acts while no query is set, so returning from an article or resuming does not
        // rerun the intent's search.
        if (query.isEmpty() && !searchString.isNullOrEmpty()) {
            searchView.setTextAndSelect(searchString)
            query = searchString
            performSearch()
        }
    }

    /**
     * An empty query does nothing. The text is written back to the field, so a retry shows the
     * searched term. The page count is reset and the list cleared before dispatching, so new
     * results are not appended to old ones.
     */
    private fun performSearch() {
        if (query.isNotEmpty()) {
            searchView.setTextAndSelect(query)
            moreItemsScrollListener.reset()
            adapter.clear()
            viewModel.dispatch(SearchAction.SearchQuery(query))
        }
    }

    private inner class PaginationScrollListener(manager: LinearLayoutManager) :
        EndlessScrollListener(manager) {
        /**
         * The page number comes from EndlessScrollListener; the query is read when the scroll
         * fires, so pages follow the most recent search.
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) =
            viewModel.dispatch(SearchAction.LoadMoreAction(query, page))
    }

    /**
     * The request code 1004 is the one onActivityResult checks before showing the article result
     * message.
     */
    private fun openArticle(result: BeaconArticleSearch) =
        startActivityForResult(
            BeaconArticleActivity.newIntent(baseContext, result),
            1004
        )

    private fun showMessage() {
        searchView.snack(store.articleResultMessage())
    }

    private fun showError(state: BeaconErrors.ErrorState) {
        // The retry action reruns performSearch with the current query.
        dataView.showError(state) {
            performSearch()
        }
        messageFab.hide()
    }

    private fun showNoResults() {
        // Loading is ended in both the adapter and the listener so a later scroll can request
        // again; items already listed stay, and only a snackbar is added.
        adapter.finishLoading()
        moreItemsScrollListener.loadingFinished()
        recyclerView.snack(store.noResultsMessage())
    }

    private fun hideLoadingMore() {
        adapter.hideLoadingMore()
    }

    /**
     * This error result is handled like a page: loading ends, paging stops if hasMorePages() is
     * false, and any articles the state carries are appended.
     */
    private fun handleSearchFailure(state: SearchResult.ResultsError) {
        adapter.finishLoading()
        moreItemsScrollListener.loadingFinished()

        if (!state.hasMorePages()) {
            moreItemsScrollListener.noMorePages()
        }

        adapter.addItems(state.articles())
    }

    private fun toggleFab(show: Boolean) {
        if (show) {
            messageFab.show()
        } else {
            messageFab.hide()
        }
    }

    private fun showEmptyState(shouldShowMessageButton: Boolean) {
        // With the button shown, the body is the empty message, a space, then the suffix, which
        // itself starts with a space: "<message>  <prompt> <action>". Without it, the body is the
        // message followed by one trailing space.
        val messageSuffix =
            if (shouldShowMessageButton) " " + store.searchEmptyContactPrompt() + " " + store.searchEmptyContactAction()
            else ""
        dataView.showEmpty(store.searchEmptyTitle(),
            "${store.searchEmptyMessage()} $messageSuffix")

        toggleFab(shouldShowMessageButton)
    }

    private fun showSearchResults(state: SearchResult.ResultsLoaded) {
        // The title and hint are reread from the store each time results load.
        updateToolbar()

        // Paging is closed before the items are added, so the listener cannot ask for a page past
        // the last one.
        if (!state.hasMorePages()) {
            moreItemsScrollListener.noMorePages()
        }

        adapter.addItems(state.articles())
        // This replays the recycler's layout animation on the newly added rows.
        recyclerView.scheduleLayoutAnimation()
        dataView.showList()

        toggleFab(state.showMessageButton())
    }

    private fun setArticles(articles: List<BeaconArticleSearch>) {
        adapter.clear()
        adapter.addItems(articles)
    }

    companion object {
        const val BEACON_EXTRA_SEARCH_TERM = "com.melvinia.beacon.SEARCH_TERM"

        private const val SAVE_ARTICLES_LIST = "com.melvinia.beacon.SAVE_ARTICLES_LIST"
        private const val SAVE_STRING_QUERY = "com.melvinia.beacon.SAVE_STRING_QUERY"

        /**
         * CLEAR_TOP finishes any activities above an existing instance in the task. The search
         * term travels as the extra that handleIntent reads.
         */
        fun newIntent(context: Context, searchTerm: String): Intent {
            val searchIntent = Intent(context, BeaconSearchActivity::class.java).apply {
                putExtra(BEACON_EXTRA_SEARCH_TERM, searchTerm)

                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

            return searchIntent
        }
    }
}
