/*
 * Shows a list made of articles, then a loading row while loadMore is set, then a "get in touch"
 * footer once addFooter is called. Each row's position is worked out from the article count and
 * the two flags, so every method that changes a flag notifies at the position that row takes. For
 * example, 3 articles with both flags set give 5 rows: articles at 0 to 2, loading at 3 and the
 * footer at 4. Without loadMore, the footer is at 3. Because the layout id is the view type,
 * onCreateViewHolder inflates viewType directly.
 */
package com.melvinia.beacon.internal.ui.common.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.domain.model.ArticleDocUI
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.extensions.cleanUpPreview
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.ui.R
import org.koin.core.inject

/**
 * Article rows, then an optional loading row while another page can be requested, then an optional
 * "get in touch" footer. The layout resource id doubles as the view type.
 */
internal class ArticleAdapter(
    private val articleClick: (ArticleUI) -> Unit,
    private val getInTouchClick: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KoinComponentHolder {

    /**
     * Injected through Koin the first time it is used, which is when a footer is bound.
     */
    private val stringResolver: BeaconStrings by inject()

    private val articles: MutableList<ArticleUI> = mutableListOf()
    private var loadMore = false
    private var footer = false

    fun addArticles(moreArticles: List<ArticleUI>) {
        // The new rows go after the articles already shown, before the loading row and the footer.
        val start = articles.size
        articles.addAll(moreArticles)
        notifyItemRangeInserted(start, moreArticles.size)
    }

    /**
     * Removes the articles and the footer; the loading row stays as it was.
     */
    fun clear() {
        articles.clear()
        footer = false
        notifyDataSetChanged()
    }

    /**
     * Removes every row, the loading row included.
     */
    fun clearAll() {
        loadMore = false
        clear()
    }

    /**
     * The flag is changed only when it differs, so the loading row is never notified twice.
     */
    fun showLoadMore(show: Boolean) {
        if (loadMore != show) {
            loadMore = show
            // The loading row sits right after the articles.
            if (show) notifyItemInserted(articles.size) else notifyItemRemoved(articles.size)
        }
    }

    fun addFooter() {
        if (!footer) {
            footer = true
            // The flag is set first, so itemCount already includes the footer and itemCount - 1 is
            // its position, the last one.
            notifyItemInserted(itemCount - 1)
        }
    }

    override fun getItemCount(): Int =
        articles.size + (if (loadMore) 1 else 0) + (if (footer) 1 else 0)

    override fun getItemViewType(position: Int): Int = when {
        position < articles.size -> R.layout.hs_beacon_item_article
        // The loading row is at articles.size only while loadMore is set. Otherwise that position
        // falls through to the footer.
        loadMore && position == articles.size -> R.layout.hs_beacon_item_list_loading_more
        else -> R.layout.hs_beacon_item_article_get_in_touch
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is a layout resource id, so it can be inflated as it is.
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return when (viewType) {
            R.layout.hs_beacon_item_article -> ArticleViewHolder(view)
            R.layout.hs_beacon_item_list_loading_more -> LoadingViewHolder(view)
            else -> GetInTouchViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The loading holder has nothing to bind. The click callbacks are attached again on each
        // bind.
        when (holder) {
            is ArticleViewHolder -> holder.bind(articles[position], articleClick)
            is GetInTouchViewHolder -> holder.bind(stringResolver, getInTouchClick)
        }
    }

    class ArticleViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * requireViewById throws if the layout does not have this id.
         */
        private val title: TextView = ViewCompat.requireViewById(view, R.id.articleTitle)
        private val preview: TextView = ViewCompat.requireViewById(view, R.id.articlePreview)

        fun bind(article: ArticleUI, articleClick: (ArticleUI) -> Unit) {
            title.text = article.title
            // Only doc articles have a preview; links show their title alone.
            val previewText = (article as? ArticleDocUI)?.preview?.cleanUpPreview().orEmpty()
            // The preview is hidden or shown on every bind, because a recycled holder keeps the
            // last article's visibility.
            if (previewText.isEmpty()) {
                preview.hide()
            } else {
                preview.text = previewText
                preview.show()
            }
            view.setOnClickListener { articleClick(article) }
        }
    }

    class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class GetInTouchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val text: TextView = ViewCompat.requireViewById(view, R.id.articleGetInTouchText)
        private val button: Button = ViewCompat.requireViewById(view, R.id.articleGetInTouchButton)

        fun bind(stringResolver: BeaconStrings, getInTouchClick: () -> Unit) {
            text.text = stringResolver.getCantFindAnswerText()
            button.text = stringResolver.getGetInTouchText()
            button.setOnClickListener { getInTouchClick() }
        }
    }
}
