/*
 * Shows a fixed number of placeholder rows, all inflated from one loading layout. Every position
 * shares a single view type, and binding does nothing, so each row stays as inflated.
 */
package com.melvinia.beacon.internal.presentation.common.widget.recyclerview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.ui.R

internal class SkeletonAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  companion object {
    /**
     * Row count returned by getItemCount, whatever the data.
     */
    const val numberOfSkeletonItemsToFillPage = 10
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val inflater = LayoutInflater.from(parent.context)
    val view = inflater.inflate(R.layout.hs_beacon_item_list_skeleton_loading, parent, false)
    return SkeletonVH(view)
  }

  // enough skeleton items to fill the page
  override fun getItemCount(): Int = numberOfSkeletonItemsToFillPage

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
  }

  class SkeletonVH(itemView: View) : RecyclerView.ViewHolder(itemView)
}
