/*
 * Shows one help article as a card stack driven by an MVI view model, turning the adapter's card
 * callbacks into actions dispatched to the presenter. The presenter answers with states and
 * events. An idle state makes the screen read the article id from its launch intent and request
 * that article, and an article state fills the adapter. Events either close the screen or finish
 * it with a result bundle carrying a rating destination tab. Callers build the launch intent with
 * createIntent and read the returned tab with getRatingDestinationTab, both of which use the same
 * extra keys as this class.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import com.melvinia.beacon.internal.presentation.ui.home.contract.ArticleAction
import com.melvinia.beacon.internal.presentation.ui.home.contract.ArticleViewState
import com.melvinia.beacon.internal.presentation.common.BeaconBaseActivity
import com.melvinia.beacon.internal.presentation.common.widget.stack.CardStackRecyclerView
import com.melvinia.beacon.internal.presentation.extensions.view.finishWithPayload
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.article.callbacks.Callbacks
import com.melvinia.beacon.internal.presentation.ui.home.HomeTab
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class ArticleActivity : BeaconBaseActivity() {

    internal companion object {

        fun createIntent(
            context: Context,
            articleId: String
        ): Intent {
            return Intent(context, ArticleActivity::class.java).apply {
                putExtra("com.melvinia.beacon.ui.ARTICLE_ID", articleId)
            }
        }

        /**
         * Returns null when the intent is null, the extra is absent or the extra is not a HomeTab.
         * The key is the one that handleEvent puts in the OpenRating payload.
         */
        fun getRatingDestinationTab(intent: Intent?): HomeTab? {
            val serializable = intent?.getSerializableExtra("com.melvinia.beacon.ui.RATING_DESTINATION_TAB")
            return serializable as? HomeTab
        }
    }

    /**
     * Resolved through Koin by the "article" qualifier, and created lazily on first access.
     */
    override val presenter: LegacyViewModel by viewModel(named("article"))

    private lateinit var articleDetailsAdapter: ArticleDetailsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.hs_beacon_activity_article)
        // The adapter has to exist before any render call, because renderArticleDetails uses the
        // lateinit field.
        setupArticleCardStack()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun initViews() = Unit

    override fun handleEvent(event: ViewEvent) {
        when (event) {
            is ArticleEvent.Close -> finishActivity()
            is ArticleEvent.OpenRating -> {
                val payload = Bundle().apply {
                    putSerializable("com.melvinia.beacon.ui.RATING_DESTINATION_TAB", event.tab)
                }

                // Hands the tab bundle to finishWithPayload with code 2002, so the caller can read
                // it back with getRatingDestinationTab.
                finishWithPayload(this, 2002, payload)
            }
        }
    }

    override fun render(state: ViewState) {
        // An idle state means nothing has been loaded yet, so the article named by the intent is
        // requested. Other state types are ignored.
        when (state) {
            is ArticleViewState -> renderArticleDetails(state)
            is ViewState.IdleState -> loadArticleFromIntent()
        }
    }

    private fun loadArticleFromIntent() {
        // Throws when the intent was not built with createIntent or has no id, so the screen fails
        // instead of silently showing nothing.
        val articleId = intent.getStringExtra("com.melvinia.beacon.ui.ARTICLE_ID")
            ?: throw IllegalArgumentException("ArticleId cannot be null")
        loadArticle(articleId)
    }

    private fun renderArticleDetails(state: ArticleViewState) {
        articleDetailsAdapter.setArticle(state.article)
        articleDetailsAdapter.submitList(state.items)
    }

    private fun setupArticleCardStack() {
        // Each callback maps to one presenter action. Search result clicks go through loadArticle,
        // so picking a result loads that article on this same screen.
        val adapter = ArticleDetailsAdapter(Callbacks(
            onBackswipe = {
                presenter.dispatch(ArticleAction.StackSwiped)
            },
            onLinkClick = { id, ids ->
                presenter.dispatch(ArticleAction.LinkClicked(id, ids))
            },
            onSearchResultClick = { id ->
                loadArticle(id)
            },
            onHelpfulSelected = {
                presenter.dispatch(ArticleAction.Helpful)
            },
            onRateOptionSelected = {
                presenter.dispatch(ArticleAction.ShareArticle(it))
            },
            onRelatedArticleClick = {
                presenter.dispatch(ArticleAction.OpenRelated(it))
            },
            onContactButtonClick = {
                presenter.dispatch(ArticleAction.ContactUs)
            },
            onDismissed = {
                presenter.dispatch(ArticleAction.Dismissed)
            }
        ))

        // The lateinit field is assigned only after the adapter is attached to the view.
        findViewById<CardStackRecyclerView>(R.id.articleCardStackView).apply {
            this.adapter = adapter
        }.also {
            articleDetailsAdapter = adapter
        }
    }

    /**
     * This is the single loading path, shared by the intent path and by search result clicks.
     */
    private fun loadArticle(articleId: String) {
        presenter.dispatch(ArticleAction.LoadArticle(articleId))
    }

    private fun finishActivity() {
        finish()
    }
}
