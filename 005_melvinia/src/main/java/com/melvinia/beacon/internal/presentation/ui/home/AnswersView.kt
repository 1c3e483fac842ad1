/*
 * Hosts an article search screen: a search box above a list of article results, plus a message
 * view for empty and error states. The caller registers callbacks through setListeners, which also
 * builds the layout manager, scroll listener, adapter and skeleton helper that the later calls
 * share. A search action calls onSearch with page 1, and scrolling calls it again with later page
 * numbers while the box holds non-blank text. The caller then reports each outcome through the
 * show methods, most of which switch between showing the list and the message view.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.common.PageState
import com.melvinia.beacon.internal.presentation.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.presentation.common.widget.ClearableEditText
import com.melvinia.beacon.internal.presentation.common.widget.ListPaddingDecoration
import com.melvinia.beacon.internal.presentation.extensions.views.applyBeaconColor
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.hideKeyboard
import com.melvinia.beacon.internal.presentation.extensions.views.moveCursorToEnd
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.ui.common.list.ArticleAdapter
import com.melvinia.beacon.internal.ui.common.list.MoreItemsScrollListener
import com.melvinia.beacon.internal.ui.common.widget.recyclerview.SkeletonLoadingHelper
import com.melvinia.beacon.ui.R
import org.koin.core.inject

/**
 * Every public method except setListeners relies on the lateinit listener, adapter and skeleton
 * helper, so setListeners must run first or those calls throw
 * UninitializedPropertyAccessException.
 */
internal class AnswersView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle), KoinComponentHolder {

    // Both injected fields are resolved lazily through Koin on first access, so the first read
    // happens in onFinishInflate when the hint is set.
    private val stringResolver: BeaconStrings by inject()
    // Passed to applyBeaconColor to style both the search container and the list.
    private val colours: PageState by inject()
    // These three are assigned only in setListeners. The scroll listener and the list share one
    // layout manager, and the skeleton helper wraps the same adapter the list uses.
    private lateinit var moreItemsScrollListener: MoreItemsScrollListener
    private lateinit var articleAdapter: ArticleAdapter
    private lateinit var skeletonLoadingHelper: SkeletonLoadingHelper

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Inflates the layout into this view itself, so the findViewById lookups elsewhere only
        // succeed after this runs. The hint and colours are applied straight away, so the box is
        // styled before any listener is set.
        inflate(context, R.layout.hs_beacon_view_answers, this)
        updateSearchHint()
        applyColours()
    }

    // Ends any pending placeholder and any pending page load. Every state that replaces or hides
    // the list calls this, so a later scroll can ask for pages again.
    private fun resetLoadingState() {
        skeletonLoadingHelper.hide()
        moreItemsScrollListener.loadingFinished()
    }

    private fun applyColours() {
        findViewById<FrameLayout>(R.id.answersAppbarSearchContainer)
            .applyBeaconColor(colours)
    }

    private fun updateSearchHint() {
        val inputTextView = findViewById<ClearableEditText>(R.id.answersSearchView)
        inputTextView.hint = stringResolver.getSearchLabelText()
    }

    fun setListeners(
        onSearch: (String, pageNo: Int) -> Unit,
        onSearchTextCleared: () -> Unit,
        articleClick: (ArticleUI) -> Unit,
        getInTouchClick: () -> Unit,
    ) {
        val inputTextView = findViewById<ClearableEditText>(R.id.answersSearchView)
        // The cursor stays hidden until the box gains focus, which the focus listener below
        // switches on.
        inputTextView.isCursorVisible = false
        // Searches on the keyboard's search action or on a hardware Enter key
        findViewById<ClearableEditText>(R.id.answersSearchView).setOnEditorActionListener { _, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    // A new search always starts at page 1. For example, typing "login" and
                    // pressing search calls onSearch("login", 1) and then hides the keyboard.
                    onSearch(
                        findViewById<ClearableEditText>(R.id.answersSearchView).text.toString(),
                        1
                    )
                    findViewById<ClearableEditText>(R.id.answersSearchView).hideKeyboard()
                    true
                }
                // Hardware Enter arrives as IME_NULL with a key event. Both the down and up events
                // return true, but only the down event searches, so one key press gives one
                // search. Any other key returns false, leaving it unhandled.
                EditorInfo.IME_NULL -> {
                    if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event.action == KeyEvent.ACTION_DOWN) {
                            onSearch(
                                findViewById<ClearableEditText>(R.id.answersSearchView).text.toString(),
                                1
                            )
                            findViewById<ClearableEditText>(R.id.answersSearchView).hideKeyboard()
                        }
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
        // This single layout manager is given to both the recycler and the scroll listener built
        // from it.
        val linearLayoutManager = LinearLayoutManager(context)
        moreItemsScrollListener = object : MoreItemsScrollListener(linearLayoutManager) {
            override fun onLoadMore(pageNo: Int, startFromAdapterCount: Int, recyclerView: RecyclerView) {
                findViewById<ClearableEditText>(R.id.answersSearchView).run {
                    val query = text.toString()
                    // Page numbers come from the scroll listener. A blank box has no query to page
                    // through, so no request is made.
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
            // Adds spacing between cards, plus extra margins above the first item and below the
            // last.
            ListPaddingDecoration(
                context,
                R.dimen.hs_beacon_card_list_item_gap,
                R.dimen.hs_beacon_card_list_first_item_top_margin,
                R.dimen.hs_beacon_card_list_last_item_bottom_margin
            ).apply {
                addItemDecoration(this)
            }
            applyBeaconColor(colours)
            addOnScrollListener(moreItemsScrollListener)
        }
        // Takes the recycler and the real article adapter. showLoading shows the skeleton and
        // resetLoadingState hides it.
        skeletonLoadingHelper = SkeletonLoadingHelper(
            recyclerView = findViewById<RecyclerView>(R.id.answersArticleRecycler),
            actualAdapter = articleAdapter
        )
        // Pressing the widget's clear control reports through onSearchTextCleared rather than
        // starting a search.
        findViewById<ClearableEditText>(R.id.answersSearchView).onClearListener =
            object : ClearableEditText.OnClearListener {
                override fun didClearText() {
                    onSearchTextCleared()
                }
            }
    }

    // Shows the nothing-found message. When collections are available, the description adds the
    // broader-terms and get-in-touch texts and a button calls gotoAsk. Otherwise only the plain
    // empty message appears, with no action.
    fun showReset(collectionsAvailable: Boolean, gotoAsk: () -> Unit) {
        applyColours()
        (findViewById<RecyclerView>(R.id.answersArticleRecycler)).hide()
        resetLoadingState()
        if (collectionsAvailable)
            (findViewById<BeaconErrorView>(R.id.answersMessageView)).showEmpty(
                title = stringResolver.nothingFoundText,
                description = "${stringResolver.getDocsSearchEmptyMessage()} ${stringResolver.getTryBroaderTermText()} ${stringResolver.getGetInTouchText()}",
                actionButtonText = stringResolver.getGetInTouchText(),
                actionOnClick = { gotoAsk() }
            )
        else (findViewById<BeaconErrorView>(R.id.answersMessageView)).showEmpty(
            title = stringResolver.nothingFoundText,
            description = stringResolver.getDocsSearchEmptyMessage()
        )
    }

    fun showMoreResults(articles: List<ArticleUI>, hasMore: Boolean, showGetInTouch: Boolean) {
        // The requested page has arrived, so scrolling may ask for the next one.
        moreItemsScrollListener.loadingFinished()
        // Appends to the current list instead of clearing it, so earlier pages stay in place above
        // the new ones.
        articleAdapter.addArticles(articles)
        showPaging(hasMore, showGetInTouch)
    }

    fun showInitialResults(
        articles: List<ArticleUI>,
        hasMore: Boolean,
        showGetInTouch: Boolean,
        animate: Boolean
    ) {
        applyColours()
        (findViewById<BeaconErrorView>(R.id.answersMessageView)).hide()
        (findViewById<RecyclerView>(R.id.answersArticleRecycler)).show()
        resetLoadingState()
        // Resetting the scroll listener and clearing the adapter makes paging start over for the
        // new query. Without it, page numbers would carry on from the previous search.
        moreItemsScrollListener.reset()
        articleAdapter.clearAll()
        articleAdapter.addArticles(articles)
        showPaging(hasMore, showGetInTouch)
        if (animate) animateItems()
    }

    /**
     * While more pages exist the loading row shows and scrolling requests the next page. At the
     * end of the results the get in touch footer is added when the ask screen is available.
     */
    private fun showPaging(hasMore: Boolean, showGetInTouch: Boolean) {
        articleAdapter.showLoadMore(hasMore)
        if (hasMore) {
            moreItemsScrollListener.enableLoadMore()
        } else {
            moreItemsScrollListener.disableLoadMore()
            // The footer is added only when no pages remain. While hasMore is true, the loading
            // row shows instead.
            if (showGetInTouch) {
                articleAdapter.addFooter()
            }
        }
    }

    // Loads the fade-in-from-bottom layout animation and schedules it, so it plays on the next
    // layout pass once the new items are laid out.
    private fun animateItems() {
        (findViewById<RecyclerView>(R.id.answersArticleRecycler)).apply {
            layoutAnimation = AnimationUtils.loadLayoutAnimation(
                context,
                R.anim.hs_beacon_layout_animation_fade_in_from_bottom
            )
            scheduleLayoutAnimation()
        }
    }

    // Hides the list, ends loading and shows an error whose retry button calls the given callback.
    // The title reuses the nothing-found text.
    fun showSearchError(retry: () -> Unit) {
        (findViewById<RecyclerView>(R.id.answersArticleRecycler)).hide()
        resetLoadingState()
        (findViewById<BeaconErrorView>(R.id.answersMessageView)).showError(
            title = stringResolver.nothingFoundText,
            description = stringResolver.getDocsSearchErrorMessage(),
            retry = retry
        )
    }

    // Puts the term into the box and moves the cursor after it, so further typing continues at the
    // end.
    fun showLoading(searchTerm: String) {
        applyColours()
        (findViewById<ClearableEditText>(R.id.answersSearchView)).setText(searchTerm)
        (findViewById<ClearableEditText>(R.id.answersSearchView)).moveCursorToEnd()
        // The skeleton acts as a placeholder until showInitialResults, showItems, showReset or
        // showSearchError hides it.
        skeletonLoadingHelper.show()
        (findViewById<RecyclerView>(R.id.answersArticleRecycler)).show()
        (findViewById<BeaconErrorView>(R.id.answersMessageView)).hide()
    }

    // Empties the adapter only. Visibility and the scroll listener's paging state are left as they
    // were.
    fun showClosed() {
        articleAdapter.clearAll()
    }

    // Loading the next page failed: the loading row goes away.
    fun showBlank() {
        articleAdapter.showLoadMore(false)
    }

    // Swaps the list contents for the suggestions; paging is off, as suggestions come in one list.
    fun showItems(articles: List<ArticleUI>, animate: Boolean) {
        applyColours()
        updateSearchHint()
        (findViewById<BeaconErrorView>(R.id.answersMessageView)).hide()
        (findViewById<RecyclerView>(R.id.answersArticleRecycler)).show()
        resetLoadingState()
        // Paging is disabled so that scrolling through the suggestions never calls onSearch for a
        // further page.
        moreItemsScrollListener.disableLoadMore()
        articleAdapter.clearAll()
        articleAdapter.addArticles(articles)
        if (animate) animateItems()
    }
}
