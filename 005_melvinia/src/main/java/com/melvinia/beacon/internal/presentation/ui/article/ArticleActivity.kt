/*
 * Shows one or more articles as a card stack and turns each card interaction into an ArticleAction
 * sent to the Koin-provided view model. onCreate sets the layout and wires the adapter. When an
 * Idle state is rendered, the article id from the launch intent is dispatched as OpenArticle. An
 * ArticleViewState replaces the adapter's list. Close events either finish plainly or finish with
 * the chosen HomeTab as payload, which callers read back through getRatingDestinationTab.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import com.melvinia.beacon.internal.core.event.ArticleAction
import com.melvinia.beacon.internal.core.event.ArticleViewState
import com.melvinia.beacon.internal.presentation.common.BaseActivity
import com.melvinia.beacon.internal.presentation.common.widget.stack.CardStackRecyclerView
import com.melvinia.beacon.internal.presentation.extensions.views.finishWithPayload
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.home.HomeTab
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

internal class ArticleActivity : BaseActivity() {

    /**
     * LazyThreadSafetyMode.NONE adds no locking, so the first access must come from a single
     * thread.
     */
    private val viewModel: LegacyViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel(
            qualifier = named(QUALIFIER),
        )
    }
    override val stateStore: LegacyViewModel
        get() = viewModel
    /**
     * Assigned in setupCardStack during onCreate; rendering a state before then would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var articleDetailsAdapter: ArticleDetailAdapter

    override fun initViews() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before setupCardStack, because findViewById looks up the card
        // stack view in it.
        setContentView(R.layout.hs_beacon_activity_article)

        setupCardStack()
    }

    private fun loadArticleFromIntent() {
        // A missing id makes requireNotNull throw IllegalArgumentException with this message, so
        // the launch intent must carry the extra that createIntent puts in.
        requireNotNull(intent.getStringExtra("com.melvinia.beacon.ui.ARTICLE_ID")) { "ArticleId cannot be null" }
            .let { loadArticle(it) }
    }

    private fun setupCardStack() {
        // Every click maps to a dispatched action except openLinkedArticle, which reuses
        // loadArticle so a linked article goes through the same OpenArticle path as the first one.
        val adapter = ArticleDetailAdapter(
            ArticleDetailItemView.ArticleDetailItemClicks(
                dismissClick = {
                    stateStore.dispatch(ArticleAction.Dismiss)
                },
                linkClick = { url: String, linkedArticleIds: Map<String, String> ->
                    stateStore.dispatch(ArticleAction.OpenArticleLink(url, linkedArticleIds))
                },
                openLinkedArticle = { articleId: String ->
                    loadArticle(articleId)
                },
                retry = {
                    stateStore.dispatch(ArticleAction.Retry)
                },
                sendPositiveFeedback = { articleId: String ->
                    stateStore.dispatch(ArticleAction.SendPositiveRating(articleId))
                },
                sendNegativeFeedback = { articleId: String ->
                    stateStore.dispatch(ArticleAction.SendNegativeRating(articleId))
                },
                undo = {
                    stateStore.dispatch(ArticleAction.Undo)
                },
                onDocsOnlyDismissAnimated = {
                    stateStore.dispatch(ArticleAction.Refresh)
                },
                searchClick = {
                    stateStore.dispatch(ArticleAction.ShowAnswers)
                },
                talkClick = {
                    stateStore.dispatch(ArticleAction.ShowAsk)
                }
            )
        )
        findViewById<CardStackRecyclerView>(R.id.articleCardStackView).apply {
            this.adapter = adapter
        }
        // Kept so renderArticleDetails can submit new lists to the same adapter the view uses.
        articleDetailsAdapter = adapter
    }

    private fun loadArticle(articleId: String) {
        stateStore.dispatch(ArticleAction.OpenArticle(articleId))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun handleEvent(event: LegacyEvent) {
        when (event) {
            is CloseScreenAction.CloseScreen -> closeScreen()
            is CloseScreenAction.CloseScreenWithRatingResult -> {
                // The result code 2002 and the bundle go back to the caller together.
                finishWithPayload(
                    2002,
                    Bundle().apply {
                        // The same key is read by getRatingDestinationTab, so both must stay in
                        // step.
                        putSerializable("com.melvinia.beacon.ui.RATING_DESTINATION_TAB", event.selectedTab)
                    }
                )
            }
            else -> {
            }
        }
    }

    private fun closeScreen() {
        finish()
    }

    /**
     * States other than ArticleViewState and Idle are ignored.
     */
    override fun renderState(state: ViewState) {
        when (state) {
            is ArticleViewState -> renderArticleDetails(state)
            is ViewState.Idle -> loadArticleFromIntent()
            else -> { /* no-op */ }
        }
    }

    private fun renderArticleDetails(state: ArticleViewState) {
        // Card animations are on only for docs-only states; their dismiss callback dispatches
        // Refresh.
        articleDetailsAdapter.animationsEnabled = (state.isDocsOnly)
        articleDetailsAdapter.submitList(state.articles)
    }

    companion object {

        private const val QUALIFIER = "article"

        fun createIntent(
            context: Context,
            articleId: String
        ): Intent {
            return Intent(context, ArticleActivity::class.java).apply {
                putExtra(
                    "com.melvinia.beacon.ui.ARTICLE_ID",
                    articleId
                )
            }
        }

        /**
         * Returns null when the intent is null, the extra is absent, or the stored value is not a
         * HomeTab.
         */
        fun getRatingDestinationTab(intent: Intent?): HomeTab? {
            val value = intent?.getSerializableExtra("com.melvinia.beacon.ui.RATING_DESTINATION_TAB")

            return if (value is HomeTab)
                value
            else
                null
        }
    }
}
