/*
 * Supplies ten identical placeholder rows, inflated from the skeleton loading layout, to fill a
 * list while real data loads. The rows hold no data, so binding does nothing and all items share
 * one view type.
 */
package com.melvinia.beacon.internal.presentation.common.widget.recyclerview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.ui.R

internal class SkeletonAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return SkeletonVH(
            inflater.inflate(
                R.layout.hs_beacon_item_list_skeleton_loading,
                parent,
                false
            )
        )
    }

    /**
     * A fixed count that fills a page, independent of any real data size.
     */
    override fun getItemCount() = numberOfSkeletonItemsToFillPage

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // nothing to do here
    }

    companion object {
        const val numberOfSkeletonItemsToFillPage = 10
    }

    class SkeletonVH(itemView: View) : RecyclerView.ViewHolder(itemView)
}
