/*
 * Supplies a fixed run of identical placeholder rows to a RecyclerView while real content loads:
 * each row inflates the same skeleton loading layout, and binding leaves it untouched.
 */
package com.melvinia.beacon.internal.ui.common.widget.recyclerview

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.ui.R

internal class SkeletonAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class SkeletonVH(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        /**
         * getItemCount returns this constant, so the list shows ten placeholder rows whatever the
         * screen height.
         */
        const val numberOfSkeletonItemsToFillPage = 10
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(
            R.layout.hs_beacon_item_list_skeleton_loading,
            parent,
            false
        )
        return SkeletonVH(view)
    }

    override fun getItemCount() = numberOfSkeletonItemsToFillPage

    /**
     * Nothing is bound, because every placeholder row shows the same static layout.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) = Unit
}
