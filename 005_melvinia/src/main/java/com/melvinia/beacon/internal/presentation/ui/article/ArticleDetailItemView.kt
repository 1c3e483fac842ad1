/*
 * Shows one ArticleItem as a card inflated into this FrameLayout. bind stores the item, the mode
 * flag and the callbacks, then switches to a loading, error or rendered state. Rendering hands the
 * article to the web view, whose loading callback moves between the spinner and the content and
 * shows the rating bar unless feedback was already left. showFeedback and hideFeedback read the
 * lateinit fields that bind sets, so calling either one before the first bind throws
 * UninitializedPropertyAccessException.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.presentation.common.widget.rating.RatingView
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.makeInvisible
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.extensions.views.showOrHide
import com.melvinia.beacon.ui.R
import org.koin.core.inject

/**
 * One card of the article stack: the article in a web view with its rating bar, or the loading,
 * error or not-found state of that article.
 */
internal class ArticleDetailItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), KoinComponentHolder {

    /**
     * Resolved lazily through Koin the first time a bind reaches an error or a success.
     */
    private val stringResolver: BeaconStrings by inject()

    private val articleClickable: View
    private val articleCardView: View
    private val articleContainer: ViewGroup
    private val articleTitle: TextView
    private val articleWebView: BeaconArticleWebView
    private val articleLoadingView: View
    private val articleErrorView: BeaconErrorView
    private val ratingView: RatingView

    /**
     * Set by bind; the rating callbacks read them, so they always use the latest bound article.
     */
    private lateinit var item: ArticleItem
    private lateinit var clicks: ArticleDetailItemClicks
    /**
     * Copied from bind's animate flag; hideFeedback reports the end of the fade to the screen only
     * when it is true.
     */
    private var docsOnly = false

    init {
        // The layout is inflated into this view before the lookups below, so they can find its
        // children; requireViewById throws if an id is missing, so a layout without one of these
        // views fails at construction.
        View.inflate(context, R.layout.hs_beacon_view_article_detail, this)
        articleClickable = ViewCompat.requireViewById(this, R.id.articleClickable)
        articleCardView = ViewCompat.requireViewById(this, R.id.articleCardView)
        articleContainer = ViewCompat.requireViewById(this, R.id.articleContainer)
        articleTitle = ViewCompat.requireViewById(this, R.id.articleTitle)
        articleWebView = ViewCompat.requireViewById(this, R.id.articleWebView)
        articleLoadingView = ViewCompat.requireViewById(this, R.id.articleLoadingView)
        articleErrorView = ViewCompat.requireViewById(this, R.id.articleErrorView)
        ratingView = ViewCompat.requireViewById(this, R.id.ratingView)
    }

    /**
     * [animate] is on in docs-only mode, where rating has no follow-up and the rating bar fades
     * out once the rating is sent.
     */
    fun bind(
        item: ArticleItem,
        position: Int,
        animate: Boolean,
        clicks: ArticleDetailItemClicks
    ) {
        this.item = item
        this.docsOnly = animate
        this.clicks = clicks

        ratingView.bindToArticleContainer(articleContainer)
        // Tapping outside the card closes this article.
        articleClickable.setOnClickListener { clicks.dismissClick() }
        // The card is hidden only while the article is loading.
        articleCardView.showOrHide(item !is ArticleItem.Loading)
        ratingView.resetSelections()
        // LoadingError retries through clicks.retry, NotFound shows an error with no retry, and
        // Success is the only case that loads the web view.
        when (item) {
            is ArticleItem.Loading -> showLoadingState()
            is ArticleItem.LoadingError -> showError(
                stringResolver.getDocsArticleErrorMessage(),
                retry = { clicks.retry() }
            )
            is ArticleItem.NotFound -> showError(stringResolver.getErrorArticleNotFound(), retry = null)
            is ArticleItem.Success -> renderArticleDetails(item)
        }
    }

    /**
     * Does nothing unless the last bound item is a Success. The article id is captured when the
     * bar is shown, while clicks is read from the field at click time.
     */
    fun showFeedback() {
        // Copied to a local value because a smart cast is not allowed on a mutable property.
        val current = item
        if (current is ArticleItem.Success) {
            ratingView.show(
                docsOnly,
                RatingView.RatingViewClicks(
                    positiveClick = { clicks.sendPositiveFeedback(current.articleId) },
                    negativeClick = { clicks.sendNegativeFeedback(current.articleId) },
                    onSearchClick = { clicks.searchClick() },
                    onTalkClick = { clicks.talkClick() }
                )
            )
        }
    }

    fun hideFeedback() {
        // The dismiss callback reaches the screen only in docs-only mode; otherwise the thanks
        // state is dismissed without telling the screen.
        ratingView.showThanksForFeedback().dismiss { if (docsOnly) clicks.onDocsOnlyDismissAnimated() }
    }

    private fun renderArticleDetails(success: ArticleItem.Success) {
        val articleDetails: ArticleDetailsApi = success.detailsApi
        articleTitle.text = articleDetails.name
        // Clears an error left from an earlier bind before the new article starts loading.
        articleErrorView.hide()
        articleWebView.loadArticle(
            article = articleDetails,
            relatedArticlesTitle = stringResolver.getRelatedArticlesTitle(),
            linkClick = { url ->
                clicks.linkClick(url, articleDetails.allLinkedArticleUrls)
            },
            loading = { isLoading ->
                if (isLoading) {
                    // The loading callback can fire again for later page loads, and each one
                    // returns the card to the spinner.
                    showLoadingState()
                } else {
                    // The page always starts at its top instead of keeping the scroll offset from
                    // an earlier page.
                    articleWebView.scrollTo(0, 0)
                    // If withDeviceFeedback() reports that feedback was already left, the rating
                    // bar is not shown again, but the content still appears.
                    if (!success.withDeviceFeedback().hasLeftFeedBack) {
                        showFeedback()
                    }
                    showContent()
                }
            }
        )
    }

    /**
     * Shared by LoadingError and NotFound; a null retry is passed on to the error view as it is.
     */
    private fun showError(description: String, retry: (() -> Unit)?) {
        articleErrorView.showError(
            title = stringResolver.getErrorArticleErrorTitle(),
            description = description,
            retry = retry
        )
        articleWebView.makeInvisible()
        articleLoadingView.hide()
    }

    private fun showLoadingState() {
        articleWebView.makeInvisible()
        // Hides any earlier error so it does not stay visible while a new load runs.
        articleErrorView.hide()
        articleLoadingView.show()
    }

    /**
     * The error view is not touched here, because renderArticleDetails and showLoadingState have
     * already hidden it on the way to this call.
     */
    private fun showContent() {
        articleWebView.show()
        articleLoadingView.hide()
    }

    /**
     * The screen's handlers passed to bind. This view calls them for taps outside the card, link
     * taps, retry, rating, the search and talk buttons, and the end of the docs-only fade.
     */
    data class ArticleDetailItemClicks(
        val dismissClick: () -> Unit,
        val linkClick: (url: String, linkedArticleIds: Map<String, String>) -> Unit,
        val openLinkedArticle: (articleId: String) -> Unit,
        val retry: () -> Unit,
        val sendPositiveFeedback: (articleId: String) -> Unit,
        val sendNegativeFeedback: (articleId: String) -> Unit,
        val undo: () -> Unit,
        val onDocsOnlyDismissAnimated: () -> Unit,
        val searchClick: () -> Unit,
        val talkClick: () -> Unit
    )
}
