/*
 * Shows one article's detail card and switches between loading, error and content states according
 * to the ArticleState passed to bind. bind must run first, because it stores the state, position,
 * docs-only flag and click handlers that every later callback reads. For content, the web view's
 * loading callback toggles the spinner. When loading ends, it either binds the rating view and
 * pulls the container's bottom margin up, or hides the rating view. User actions leave the view
 * only through the ArticleDetailItemClicks lambdas.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import strings.StringResolver
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView
import com.melvinia.beacon.internal.presentation.ui.article.rating.ArticleRatingView
import com.melvinia.common.extensions.layoutInflater
import views.hide
import views.invisible
import views.setMargins
import views.setVisible
import views.show
import di.KoinAware
import kotlin.properties.Delegates
import org.koin.core.component.inject
import databinding.ArticleDetailBinding

internal class ArticleView constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), KoinAware {

    private val stringResolver: StringResolver by inject()
    /**
     * Inflated and attached to this frame during construction, so the child views exist before
     * bind is called.
     */
    private val binding: ArticleDetailBinding = ArticleDetailBinding.inflate(layoutInflater, this, true)
    private lateinit var article: ArticleState
    /**
     * Reading this before bind sets it throws IllegalStateException.
     */
    private var articlePos: Int by Delegates.notNull()
    private var docsOnly: Boolean by Delegates.notNull()

    /**
     * Every click lambda goes through this field, so a click that fires before bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var clickHandlers: ArticleDetailItemClicks

    private fun renderArticleDetails(
        articleDetails: ArticleDetailsApi
    ) {
        binding.articleTitle.text = articleDetails.name
        binding.articleWebView.loadArticle(
            articleDetails = articleDetails,
            onOverrideUrlLoading = { url ->
                clickHandlers.linkClick(url, articleDetails.allLinkedArticleUrls)
            },
            onPageLoading = { isLoading ->
                if (isLoading) {
                    showLoadingState()
                } else {
                    // Resets the scroll position once the page finishes, so a reused view does not
                    // keep the previous article's offset.
                    binding.articleWebView.scrollTo(0, 0)
                    // The explicit comparison with false means a null value hides the rating view,
                    // the same as true.
                    if (articleDetails.deviceHasLeftFeedback == false) {
                        // resetRatingLayout animates this margin back to 0.
                        binding.articleContainer.setMargins(bottom = -74)
                        bindRatingView()
                    } else {
                        binding.ratingView.hide()
                    }
                    showContent()
                }
            }
        )
    }

    private fun showArticleDetailError() {
        binding.articleErrorView
            .setErrorType(
                ErrorView.ErrorType.ArticleDetailError(
                    description = stringResolver.reloadableArticleErrorText(),
                    buttonAction = ErrorView.ErrorAction {
                        // Reads the field when the button is clicked, so the handler gets
                        // whichever article was bound most recently.
                        clickHandlers.reloadArticleClick(article)
                    }
                )
            )
            .show()
        // Hides the loading view and shows the web view; the error view stays visible on top.
        showContent()
    }

    private fun showRetryableError() {
        binding.articleErrorView
            .setErrorType(
                ErrorView.ErrorType.ArticleDetailError(
                    description = stringResolver.closableArticleErrorText(),
                    buttonAction = ErrorView.ErrorAction(
                        text = stringResolver.closeArticleButtonText(),
                        actionClick = { binding.articleClickable.performClick() }
                    )
                )
            )
            .show()
        showContent()
    }

    private fun showLoadingState() {
        binding.articleWebView.invisible()
        binding.articleErrorView.hide()
        binding.articleLoadingView.show()
    }

    private fun showContent() {
        binding.articleWebView.show()
        binding.articleLoadingView.hide()
    }

    private fun bindRatingView() {
        binding.ratingView.bind(docsOnly,
            ArticleRatingView.Callbacks(
                onPositiveRatingClick = {
                    clickHandlers.positiveRatingClick(article)
                },
                onNegativeRatingClick = {
                    clickHandlers.negativeRatingClick(article)
                },
                onKeepSearchingClick = {
                    clickHandlers.onKeepSearchingClick(article)
                },
                onTalkToUsClick = {
                    clickHandlers.onTalkToUsClick(article)
                }
            ))
    }

    fun bind(
        article: ArticleState,
        articlePos: Int,
        docsOnly: Boolean,
        clickHandlers: ArticleDetailItemClicks
    ) {
        this.article = article
        this.articlePos = articlePos
        this.docsOnly = docsOnly
        this.clickHandlers = clickHandlers

        // Runs on every bind, so a recycled view always points the rating view at this card's
        // container.
        binding.ratingView.setContainer(binding.articleContainer)
        binding.articleClickable.setOnClickListener {
            clickHandlers.closeClick(articlePos)
        }
        // Only the Loading state hides the card; the error and content states all show it.
        binding.articleCardView.setVisible(article !is ArticleState.Loading)
        // Any other ArticleState subtype leaves the current view state unchanged.
        when {
            article is ArticleState.Loading -> showLoadingState()
            article is ArticleState.ArticleDetailError -> showArticleDetailError()
            article is ArticleState.RetryableError -> showRetryableError()
            article is ArticleState.Content -> renderArticleDetails(article.articleDetails)
            else -> Unit
        }
    }

    fun resetRatingLayout() {
        // Undoes the negative bottom margin applied when the rating view was shown, animated
        // through the rating view's layout animator.
        binding.ratingView.layoutAnimator().animate {
            binding.articleContainer.setMargins(bottom = 0)
        }
    }

    fun clearRating() {
        binding.ratingView.clear()
    }

    /**
     * The close lambda receives the bound position. The link lambda receives the clicked URL and
     * all of the article's linked article URLs. The other lambdas receive the bound ArticleState.
     */
    data class ArticleDetailItemClicks(
        val closeClick: (pos: Int) -> Unit,
        val linkClick: (url: String, allArticles: List<String>) -> Unit,
        val reloadArticleClick: (article: ArticleState) -> Unit,
        val positiveRatingClick: (article: ArticleState) -> Unit,
        val negativeRatingClick: (article: ArticleState) -> Unit,
        val onKeepSearchingClick: (article: ArticleState) -> Unit,
        val onTalkToUsClick: (article: ArticleState) -> Unit
    )

    companion object
}
