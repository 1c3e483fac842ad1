/*
 * Shows help articles as a swipeable stack of cards, driven by a view model resolved for the
 * article kind. The activity is started with an intent carrying an article id, and on a fresh
 * start it dispatches an open action for that id. View states from the view model come back
 * through render, which shows the loading view, fills the adapter, opens external links, reports
 * errors or closes. Adapter callbacks for swipes, links and reports turn into further actions on
 * the same view model, so the state flow runs in a loop.
 */
package com.melvinia.beacon.internal.domain.article

import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import com.melvinia.beacon.core.di.ArticleKind
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.common.ExternalLinkHandler
import com.melvinia.beacon.internal.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.common.widget.stack.CardStackView
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch
import com.melvinia.beacon.internal.core.model.BeaconSuggestionArticle
import com.melvinia.beacon.internal.extensions.finishWithResult
import com.melvinia.beacon.internal.extensions.handleUpFromSecondary
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.isMoreThanOne
import com.melvinia.beacon.internal.extensions.isZero
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.internal.store.action.ArticleActionType
import com.melvinia.beacon.internal.store.action.LoadLinkedArticlesAction
import com.melvinia.beacon.internal.store.action.OpenArticleAction
import com.melvinia.beacon.internal.store.state.ArticlesLoadedState
import com.melvinia.beacon.internal.store.state.CloseState
import com.melvinia.beacon.internal.store.state.ExternalLinkState
import com.melvinia.beacon.internal.store.state.LoadErrorState
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.getKoin
import org.koin.android.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

internal class BeaconArticleActivity : BeaconBaseActivity() {

    /**
     * Resolved lazily under the article-kind qualifier, so the first access in onCreate picks the
     * view model bound to that name.
     */
    private val viewModel: BeaconViewModel by lazy {
        getViewModel<BeaconViewModel>(named(ArticleKind.ARTICLE.name))
    }

    private val externalLinkHandler: ExternalLinkHandler by lazy {
        getKoin().get<ExternalLinkHandler>()
    }

    /**
     * Assigned only in setupAdapter, and reading it earlier throws. LiveData delivers states only
     * once the activity is started, so onCreate creates the adapter before any render call can
     * reach it.
     */
    private lateinit var articleAdapter: ArticleAdapter
    private val articleStack: CardStackView by lazy { findViewById<CardStackView>(R.id.article_card_stack_view) }
    private val loading: BeaconLoadingView by lazy { findViewById<BeaconLoadingView>(R.id.article_loading_view) }

    /**
     * Object that defines companion methods to start an activity
     */
    companion object Launcher {
        /**
         * Shared by both createIntent overloads and read back in onCreate, so the key must match
         * in all three places.
         */
        private val articleIdExtraKey = "com.melvinia.beacon.ARTICLE_ID"

        fun createIntent(context: Context, article: BeaconArticleSearch): Intent {
            val intent = Intent(context, BeaconArticleActivity::class.java)
            intent.putExtra(articleIdExtraKey, article.id)
            return intent
        }

        fun createIntent(context: Context, article: BeaconSuggestionArticle): Intent {
            val intent = Intent(context, BeaconArticleActivity::class.java)
            intent.putExtra(articleIdExtraKey, article.id)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_article)

        viewModel.viewState.observe(this, Observer<ViewState> { if (it != null) render(it) })
        setupAdapter()

        // On recreation no open action is dispatched, so the article is not requested a second
        // time.
        if (savedInstanceState == null) {
            val articleId = intent.getStringExtra(articleIdExtraKey)
            openArticle(articleId)
        }
    }

    override fun onArticleCleared() = Unit

    private fun loadLinkedArticles(articleId: String) {
        // Takes the linked ids from the card currently on top, not from a lookup by articleId.
        val linkedArticleIds = articleAdapter
                .getTopItem()
                .linkedArticleIds

        viewModel.dispatch(LoadLinkedArticlesAction(articleId, linkedArticleIds))
    }

    private fun setupAdapter() {
        articleAdapter = ArticleAdapter(
                context = this,
                onSwipeLeft = { position ->
                    viewModel.dispatch(ArticleActionType.CLEAR_ARTICLE)
                    articleAdapter.removeTopItem(position)
                    if (articleAdapter.isEmpty) {
                        // Once the last card is swiped away nothing is left to show, so the screen
                        // closes immediately.
                        closeWithoutAnimation()
                    }
                },
                onLinkClicked = ::loadLinkedArticles,
                onReportClicked = ::openArticle,
                infoProvider = getInfoProvider(),
                stringProvider = getStringProvider()
        )
        articleStack.setAdapter(articleAdapter)
    }

    private fun showLoading() {
        loading.show()
    }

    private fun showArticles(articles: List<BeaconArticle>) {
        // Extra articles are back-filled only into an empty stack. For example, an empty adapter
        // and the list [A, B, C] give subList [A, B], reversed to [B, A] and added, and then C is
        // prepended.
        if (articleAdapter.count.isZero() && articles.size.isMoreThanOne()) {
            prependArticles(articles)
        }
        loading.hide()
        articleStack.show()
        // The last article in the list is the one passed to prependItem on every load.
        articleAdapter.prependItem(articles.last())
    }

    private fun prependArticles(articles: List<BeaconArticle>) {
        // subList excludes the end index, so the last article is left for showArticles to prepend
        // separately.
        val articlesToPrepend = articles.subList(0, articles.lastIndex).reversed()

        articleAdapter.addAll(articlesToPrepend)
    }

    private fun showLoadError() {
        loading.hide()

        // With no cards to fall back on, the activity finishes with a result. Otherwise the loaded
        // cards stay and only a snackbar is shown.
        if (articleAdapter.isEmpty) {
            finishWithResult(2002)
        } else {
            Snackbar
                    .make(articleStack, getStringProvider().loadArticleErrorMessage(), Snackbar.LENGTH_LONG)
                    .show()
        }
    }

    private fun showCloseMessage() {
        loading.hide()
        Snackbar
            .make(window.decorView.findViewById<ViewGroup>(android.R.id.content), getStringProvider().closingMessage(), Snackbar.LENGTH_LONG)
            .show()
        // The Handler is created on the main thread and is tied to its looper. The 2000 ms delay
        // leaves time for the closing message to appear before finishing.
        Handler().postDelayed({
            finishWithResult(2002)
        }, 2000)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both handled items return true to consume the event, and any other item goes to the
        // superclass.
        return when (item.itemId) {
            android.R.id.home -> {
                handleUpFromSecondary()
                true
            }
            R.id.menu_close -> {
                closeBeacon()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    fun openArticle(articleId: String) {
        viewModel.dispatch(OpenArticleAction(articleId))
    }

    fun closeWithoutAnimation() {
        finish()

        // Called right after finish, the zero resource ids suppress the exit transition animation.
        overridePendingTransition(0, 0)
    }

    override fun render(state: ViewState) {
        // This when is a statement, so a view state that is not listed is silently ignored.
        when (state) {
            is ViewState.LoadingState -> showLoading()
            is ArticlesLoadedState -> showArticles(state.articles)
            is ExternalLinkState -> externalLinkHandler.openExternalLink(state.url)
            is LoadErrorState -> showLoadError()
            is CloseState -> showCloseMessage()
        }
    }
}
