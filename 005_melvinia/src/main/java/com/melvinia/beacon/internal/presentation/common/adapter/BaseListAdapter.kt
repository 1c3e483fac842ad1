package com.melvinia.beacon.internal.presentation.common.adapter

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/**
 * A diffing list adapter for paged lists: item rows come from [onCreateItemViewHolder], and while
 * a further page is loading one extra row with a progress bar is shown after the last item.
 */
internal abstract class BaseListAdapter<T>(
    diffCallback: DiffUtil.ItemCallback<T>,
    private val itemClick: (T) -> Unit
) : ListAdapter<T, RecyclerView.ViewHolder>(diffCallback) {

    private var loadingMore = false

    abstract fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<T>

    override fun getItemCount(): Int = super.getItemCount() + if (loadingMore) 1 else 0

    override fun getItemViewType(position: Int): Int =
        if (loadingMore && position == itemCount - 1) TYPE_LOADING_MORE else TYPE_ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == TYPE_LOADING_MORE) {
            LoadingMoreViewHolder(createLoadingMoreView(parent))
        } else {
            onCreateItemViewHolder(parent, viewType)
        }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BaseViewHolder<*>) {
            (holder as BaseViewHolder<T>).bind(getItem(position), itemClick)
        }
    }

    /**
     * Adds a further page after the items already shown.
     */
    fun appendItems(items: List<T>) {
        submitList(currentList + items)
    }

    fun clearItems() {
        setLoadingMore(false)
        submitList(emptyList())
    }

    /**
     * The list keeps its items (the content state) while the next page loads, shown by the
     * loading row at its end.
     */
    fun showContent() {
        setLoadingMore(true)
    }

    fun setLoadingMore(loading: Boolean) {
        if (loadingMore == loading) return
        loadingMore = loading
        val footerPosition = super.getItemCount()
        if (loading) {
            notifyItemInserted(footerPosition)
        } else {
            notifyItemRemoved(footerPosition)
        }
    }

    private fun createLoadingMoreView(parent: ViewGroup): View {
        val container = FrameLayout(parent.context)
        container.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val progressBar = ProgressBar(parent.context)
        progressBar.isIndeterminate = true
        container.addView(
            progressBar,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )
        return container
    }

    abstract class BaseViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: T, itemClick: (T) -> Unit)
    }

    private class LoadingMoreViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private companion object {
        const val TYPE_ITEM = 0
        const val TYPE_LOADING_MORE = 1
    }
}
