/*
 * Feeds a RecyclerView with article search results plus an optional loading row at the end.
 * Results pile up in an internal list through addArticleSearchResults until clear empties it.
 * showLoading and hideLoading toggle a flag that adds one extra position at the end.
 * getItemViewType maps each position to a layout id, so onCreateViewHolder and onBindViewHolder
 * pick the matching holder. Clicking a result row passes its article to the constructor's
 * callback.
 */
package com.melvinia.beacon.internal.domain.search

import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.melvinia.beacon.internal.core.extensions.cleanUpPreview
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch
import com.melvinia.beacon.ui.R

internal class SearchAdapter(private val itemClick: (BeaconArticleSearch) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list; it grows only through addArticleSearchResults and empties only through clear.
     */
    private val results: MutableList<BeaconArticleSearch> = mutableListOf()
    private var loading: Boolean = false

    fun showLoading() {
        loading = true
        // itemCount already counts the new row here, so itemCount - 1 equals results.size: with 4
        // results, the row is inserted at position 4.
        notifyItemInserted(itemCount - 1)
    }

    fun hideLoading() {
        loading = false
        // With the flag now false, itemCount equals results.size, which is the position the
        // loading row held: with 4 results, position 4 is removed.
        notifyItemRemoved(itemCount)
    }

    fun addArticleSearchResults(moreResults: List<BeaconArticleSearch>) {
        val currentSize: Int = itemCount
        results.addAll(moreResults)
        when {
            // An empty adapter gets a full refresh; otherwise only the appended range is
            // announced, e.g. 10 existing rows plus 5 new gives notifyItemRangeInserted(10, 5).
            currentSize < 1 -> notifyDataSetChanged()
            else -> notifyItemRangeInserted(currentSize, moreResults.size)
        }
    }

    fun clear() {
        results.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, resId: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // resId is the view type returned by getItemViewType; any type other than the search item
        // layout falls through to the loading row holder.
        val viewHolder: RecyclerView.ViewHolder = if (resId == R.layout.hs_beacon_view_search_item) {
            val view = inflater.inflate(R.layout.hs_beacon_view_search_item, parent, false)
            ResultViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.hs_beacon_view_list_loading_more_item, parent, false)
            ProgressViewHolder(view)
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val resId = getItemViewType(position)

        if (resId == R.layout.hs_beacon_view_search_item) {
            // getItem indexes results directly, so only result positions come here; the loading
            // row takes the else branch.
            val article = getItem(position)
            val resultViewHolder = holder as ResultViewHolder
            resultViewHolder.bind(article, itemClick)
        } else {
            val progressViewHolder = holder as ProgressViewHolder
            progressViewHolder.bind()
        }
    }

    private fun getItem(position: Int): BeaconArticleSearch {
        return results[position]
    }

    // The layout resource id doubles as the view type; the loading row is always last.
    override fun getItemViewType(position: Int): Int {
        return when {
            hasExtraRow() && position == itemCount - 1 -> R.layout.hs_beacon_view_list_loading_more_item
            else -> R.layout.hs_beacon_view_search_item
        }
    }

    private fun hasExtraRow() = loading

    override fun getItemCount(): Int = results.size + (if (hasExtraRow()) 1 else 0)

    class ResultViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.article_title)
        private val preview: TextView = view.findViewById(R.id.article_preview)

        fun bind(articleSearch: BeaconArticleSearch, itemClick: (BeaconArticleSearch) -> Unit) {
            this.title.text = articleSearch.name
            this.preview.text = articleSearch.preview.cleanUpPreview()
            // The listener is replaced on every bind, so a recycled view reports the article it
            // currently shows.
            view.setOnClickListener { itemClick(articleSearch) }
        }
    }

    class ProgressViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val progressBar: ProgressBar = view.findViewById(R.id.beacon_list_loading)

        fun bind() {
            progressBar.isIndeterminate = true
        }
    }

    /**
     * Identity is the article id, while content equality uses the full ==; because of the safe
     * calls, two null items compare as the same.
     */
    class DiffCallback : DiffUtil.ItemCallback<BeaconArticleSearch>() {
        override fun areItemsTheSame(
            oldItem: BeaconArticleSearch?,
            newItem: BeaconArticleSearch?
        ): Boolean {
            return oldItem?.id == newItem?.id
        }

        override fun areContentsTheSame(
            oldItem: BeaconArticleSearch?,
            newItem: BeaconArticleSearch?
        ): Boolean {
            return oldItem == newItem
        }
    }

}
