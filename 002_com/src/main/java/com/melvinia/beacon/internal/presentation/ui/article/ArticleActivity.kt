/*
 * Shows an article as a card stack driven by the view model registered under the name "article".
 * Clicks on adapter items become ArticleActions dispatched to the view model, ArticleViewStates
 * are rendered into the adapter, and events close the screen, start the rating screen for a
 * result, or animate the cards. An Initial state dispatches LoadArticle with the id taken from the
 * launch intent, so the activity must be started with an intent built by createIntent.
 * parseRatingDestination reads the destination back from an intent using the same key the rating
 * event writes.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import article.ArticleAction.CloseClick
import article.ArticleAction.LinkClick
import article.ArticleAction.LoadArticle
import article.ArticleAction.NegativeRatingClick
import article.ArticleAction.PositiveRatingClick
import article.ArticleAction.ReloadArticleClick
import article.ArticleAction.RetryClick
import article.ArticleAction.TalkToUsClick
import article.ArticleViewState
import base.BaseActivity
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.home.RatingDestination
import com.melvinia.beacon.ui.R
import databinding.ArticleBindingFactory
import extensions.animateCardStack
import extensions.startForResult
import kotlin.LazyThreadSafetyMode
import mvi.BaseViewModel
import mvi.ConversationEvent
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class ArticleActivity : BaseActivity() {

    /**
     * The binding is only touched on the main thread, so no locking is used. It is inflated on its
     * first access in onCreate.
     */
    private val binding: ArticleBindingFactory by lazy(LazyThreadSafetyMode.NONE) {
        ArticleBindingFactory.inflate(layoutInflater)
    }

    /**
     * The "article" qualifier selects which Koin view model definition is injected.
     */
    override val viewModel: BaseViewModel by viewModel<BaseViewModel>(named("article"))

    private lateinit var articleDetailsAdapter: ArticleAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // renderViewState reads the lateinit adapter, so this must run before any ArticleViewState
        // is handled, or an UninitializedPropertyAccessException is thrown.
        setupAdapter()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun setupViews() {}

    override fun handleEvent(event: ConversationEvent) {
        // Events other than these three are ignored.
        when (event) {
            is ArticleEvent.CloseEvent -> closeScreen()
            is ArticleEvent.RatingEvent -> Bundle().apply {
                // Written under the same key that parseRatingDestination reads, and sent with
                // request code 2002.
                putSerializable("com.melvinia.beacon.ui.RATING_DESTINATION_TAB", event.destination)
            }.let { this.startForResult(2002, it) }
            is ArticleEvent.CardsEvent -> applyCardStack()
            else -> Unit
        }
    }

    override fun handleState(state: ViewState) {
        // Each Initial state handled dispatches a fresh LoadArticle. All other states are ignored.
        when (state) {
            is ArticleViewState -> renderViewState(state)
            is ViewState.Initial -> loadArticleFromIntent()
        }
    }

    private fun renderViewState(viewState: ArticleViewState) {
        with(articleDetailsAdapter) {
            renderArticleDetails(viewState.details)
            submitList(viewState.items)
        }
    }

    private fun setupAdapter() {
        // The handlers are positional and must keep the order of the ArticleDetailItemClicks
        // constructor parameters.
        ArticleAdapter(
            ArticleView.ArticleDetailItemClicks(
                { viewModel.dispatch(CloseClick) },
                { url, articleIds -> viewModel.dispatch(LinkClick(url, articleIds)) },
                { viewModel.dispatch(ReloadArticleClick) },
                { viewModel.dispatch(NegativeRatingClick(it)) },
                { viewModel.dispatch(PositiveRatingClick(it)) },
                { viewModel.dispatch(TalkToUsClick) },
                { viewModel.dispatch(RetryClick) }
            )
        ).let {
            // The same adapter instance is given to the card stack view and kept for later
            // rendering.
            binding.articleCardStackView.adapter = it
            articleDetailsAdapter = it
        }
    }

    private fun loadArticle(articleId: String) {
        viewModel.dispatch(LoadArticle(articleId))
    }

    private fun loadArticleFromIntent() {
        // A missing article id extra throws IllegalArgumentException with this message.
        requireNotNull(intent.getStringExtra("com.melvinia.beacon.ui.ARTICLE_ID")) { "ArticleId cannot be null" }
            .let { loadArticle(it) }
    }

    private fun applyCardStack() {
        binding.articleCardStackView.animateCardStack(settings().cardStackState())
    }


    private fun closeScreen() {
        finish()
    }

    companion object {
        fun createIntent(context: Context, articleId: String) =
            Intent(context, ArticleActivity::class.java).apply {
                putExtra("com.melvinia.beacon.ui.ARTICLE_ID", articleId)
            }

        /**
         * Returns null when data is null, when the extra is missing, or when the extra is not a
         * RatingDestination.
         */
        fun parseRatingDestination(data: Intent?): RatingDestination? =
            data?.getSerializableExtra("com.melvinia.beacon.ui.RATING_DESTINATION_TAB") as? RatingDestination
    }
}
