package com.melvinia.beacon.internal.ui.domain.home

import beacon.core.internal.di.koin.component.BeaconKoinComponent
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.StringResolver
import com.melvinia.beacon.internal.ui.common.list.ArticleAdapter
import com.melvinia.beacon.internal.ui.common.list.MoreItemsScrollListener
import com.melvinia.beacon.internal.ui.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.ui.common.widget.ClearableEditText
import com.melvinia.beacon.internal.ui.common.widget.ListPaddingDecoration
import com.melvinia.beacon.internal.ui.common.widget.recyclerview.SkeletonLoadingHelper
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColour
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.moveCursorToEnd
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.model.ArticleUI
import com.melvinia.beacon.ui.R
import org.koin.core.inject

/**
 * Every public method except initListeners relies on the lateinit listener, adapter and skeleton
 * helper, so initListeners must run first or those calls throw
 * UninitializedPropertyAccessException.
 */
class AnswersView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle), BeaconKoinComponent {

    private val stringResolver: StringResolver by inject()
    private val colours: BeaconColours by inject()
    private lateinit var moreItemsScrollListener: MoreItemsScrollListener
    private lateinit var articleAdapter: ArticleAdapter
    private lateinit var skeletonLoadingHelper: SkeletonLoadingHelper

    // The children exist only after inflate, so the hint and colour steps must follow it.
    override fun onFinishInflate() {
        super.onFinishInflate()
        inflate(context, R.layout.hs_beacon_view_answers, this)
        updateSearchHint()
        applyColours()
    }

    private fun resetLoadingState() {
        skeletonLoadingHelper.hide()
        moreItemsScrollListener.loadingFinished()
    }

    private fun applyColours() {
        findViewById<FrameLayout>(R.id.answersAppbarSearchContainer)
            .applyBeaconColour(colours)
    }

    private fun updateSearchHint() {
        val inputTextView = findViewById<ClearableEditText>(R.id.answersSearchView)
        inputTextView.hint = stringResolver.answersSearchHint()
    }

    fun initListeners(
        onSearch: (String, pageNo: Int) -> Unit,
        onSearchTextCleared: () -> Unit,
        articleClick: (ArticleUI) -> Unit,
        getInTouchClick: () -> Unit,
    ) {
        val inputTextView = findViewById<ClearableEditText>(R.id.answersSearchView)
        // The cursor stays hidden until the field gains focus (see the focus listener below).
        inputTextView.isCursorVisible = false
        // Searches on the keyboard's search action or on a hardware Enter key
        findViewById<ClearableEditText>(R.id.answersSearchView).setOnEditorActionListener { _, actionId, event ->
            when (actionId) {
                // A new search always starts at page 1; later pages come from the scroll listener.
                // Returning true consumes the action.
                EditorInfo.IME_ACTION_SEARCH -> {
                    onSearch(
                        findViewById<ClearableEditText>(R.id.answersSearchView).text.toString(),
                        1
                    )
                    findViewById<ClearableEditText>(R.id.answersSearchView).hideKeyboard()
                    true
                }
                // A hardware Enter key arrives as IME_NULL with its KeyEvent. Other keys return
                // false so default handling still applies.
                EditorInfo.IME_NULL -> {
                    if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                        onSearch(
                            findViewById<ClearableEditText>(R.id.answersSearchView).text.toString(),
                            1
                        )
                        findViewById<ClearableEditText>(R.id.answersSearchView).hideKeyboard()
                        true
                    } else {
                        false
                    }
                }
                else -> {
                    false
                }
            }
        }
        findViewById<ClearableEditText>(R.id.answersSearchView).setOnFocusChangeListener { _, hasFocus ->
            (findViewById<ClearableEditText>(R.id.answersSearchView)).isCursorVisible = hasFocus
        }
        val linearLayoutManager = LinearLayoutManager(context)
        moreItemsScrollListener = object : MoreItemsScrollListener(linearLayoutManager) {
            // Paging only continues a search: with a blank query no further page is requested.
            override fun onLoadMore(pageNo: Int, startFromAdapterCount: Int, recyclerView: RecyclerView) {
                findViewById<ClearableEditText>(R.id.answersSearchView).run {
                    val query = text.toString()
                    if (query.isNotBlank()) {
                        onSearch(query, pageNo)
                    }
                }
            }
        }
        articleAdapter = ArticleAdapter(
            articleClick = articleClick,
            getInTouchClick = getInTouchClick
        )
        (findViewById<RecyclerView>(R.id.answersArticleRecycler)).apply {
            adapter = articleAdapter
            layoutManager = linearLayoutManager
            // Adds the gap between cards and the extra margins on the first and last items.
            ListPaddingDecoration(
                context,
                R.dimen.hs_beacon_card_list_item_gap,
                R.dimen.hs_beacon_card_list_first_item_top_margin,
                R.dimen.hs_beacon_card_list_last_item_bottom_margin
            ).apply {
                addItemDecoration(this)
            }
            applyBeaconColour(colours)
            addOnScrollListener(moreItemsScrollListener)
        }
        // Built after the adapter is set on the list, because it wraps that same adapter.
        skeletonLoadingHelper = SkeletonLoadingHelper(
            recyclerView = findViewById<RecyclerView>(R.id.answersArticleRecycler),
            adapter = articleAdapter
        )
        findViewById<ClearableEditText>(R.id.answersSearchView).setOnClearListener(
            object : ClearableEditText.OnClearListener {
                override fun didClearText() {
                    onSearchTextCleared()
                }
            }
        )
    }

    fun showEmptyState(collectionsAvailable: Boolean, gotoAsk: () -> Unit) {
        applyColours()
        (findViewById<RecyclerView>(R.id.answersArticleRecycler)).hide()
        // Hides the skeleton and tells the scroll listener the pending load is done.
        resetLoadingState()
        // With collections available, the message ends with the ask label and an ask button is
        // offered. Otherwise only the title and the message are shown.
        if (collectionsAvailable)
            (findViewById<BeaconErrorView>(R.id.answersMessageView)).showEmpty(
                title = stringResolver.answersMessageTitle(),
                message = "${stringResolver.emptyStateMessage()} ${stringResolver.emptyStateSuggestion()} ${stringResolver.askLabel()}",
                buttonLabel = stringResolver.askLabel(),
                clickListener = { gotoAsk() }
            )
        else (findViewById<BeaconErrorView>(R.id.answersMessageView)).showEmpty(
            title = stringResolver.answersMessageTitle(),
            message = stringResolver.emptyStateMessage()
        )
    }

    fun appendArticles(articles: List<ArticleUI>, endReached: Boolean, searchPerformed: Boolean) {
        // The load-more row appears only for search results. endReached then decides whether
        // scrolling may request another page.
        articleAdapter.showLoadMore(searchPerformed)
        if (!endReached) {
            moreItemsScrollListener.enableLoadMore()
        } else {
            moreItemsScrollListener.disableLoadMore()
        }
        articleAdapter.addArticles(articles)
    }

    fun setArticles(
        articles: List<ArticleUI>,
        endReached: Boolean,
        searchPerformed: Boolean
    ) {
        // Replaces the list rather than appending: it is cleared before the new articles are
        // added.
        applyColours()
        (findViewById<BeaconErrorView>(R.id.answersMessageView)).hide()
        (findViewById<RecyclerView>(R.id.answersArticleRecycler)).show()
        resetLoadingState()
        articleAdapter.clear()
        // The footer is added only when more pages exist and the list comes from a search.
        if (!endReached) {
            moreItemsScrollListener.enableLoadMore()
            if (searchPerformed) {
                articleAdapter.addFooter()
            }
        }
        articleAdapter.addArticles(articles)
    }

    fun showErrorState(retry: () -> Unit) {
        (findViewById<RecyclerView>(R.id.answersArticleRecycler)).hide()
        resetLoadingState()
        (findViewById<BeaconErrorView>(R.id.answersMessageView)).showError(
            title = stringResolver.answersMessageTitle(),
            message = stringResolver.answersErrorMessage(),
            retryClick = retry
        )
    }

    fun setSearchTerm(searchTerm: String) {
        applyColours()
        (findViewById<ClearableEditText>(R.id.answersSearchView)).setText(searchTerm)
        (findViewById<ClearableEditText>(R.id.answersSearchView)).moveCursorToEnd()
        // The skeleton acts as a placeholder until setArticles, replaceArticles, showEmptyState or
        // showErrorState hides it.
        skeletonLoadingHelper.show()
        (findViewById<RecyclerView>(R.id.answersArticleRecycler)).show()
        (findViewById<BeaconErrorView>(R.id.answersMessageView)).hide()
    }

    fun clearArticles() {
        articleAdapter.clearAll()
    }

    fun hideLoadMore() {
        articleAdapter.showLoadMore(false)
    }

    // Swaps the list contents without changing the scroll listener's load-more state or the
    // footer.
    fun replaceArticles(articles: List<ArticleUI>) {
        applyColours()
        updateSearchHint()
        (findViewById<BeaconErrorView>(R.id.answersMessageView)).hide()
        (findViewById<RecyclerView>(R.id.answersArticleRecycler)).show()
        resetLoadingState()
        articleAdapter.clear()
        articleAdapter.addArticles(articles)
    }
}
