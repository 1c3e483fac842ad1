/*
 * Base for activities whose content is one BeaconDataView; subclasses call these helpers to switch
 * it between list, loading, empty and error states.
 */
package com.melvinia.beacon.internal.common

import android.support.v7.widget.RecyclerView
import com.melvinia.beacon.internal.common.widget.BeaconDataView
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.BeaconViewState
import com.melvinia.beacon.ui.R

internal abstract class BeaconDataViewActivity : BeaconRootActivity() {

    /**
     * Looked up lazily on first use, so it must not be read before setContentView installs a
     * layout containing this id.
     */
    val dataView: BeaconDataView by lazy { findViewById<BeaconDataView>(R.id.beacon_data_view) }

    fun showList() {
        dataView.show()
        dataView.showList()
    }

    fun <VH : RecyclerView.ViewHolder> bindAdapter(adapter: RecyclerView.Adapter<VH>) {
        dataView.bindAdapter(adapter)
    }

    fun showLoading() {
        dataView.show()
        dataView.showLoading()
    }

    /**
     * Unlike the other helpers this does not call show() first, so the empty state appears only if
     * the view is already visible.
     */
    fun showEmpty() {
        dataView.showEmpty()
    }

    fun showError(state: BeaconViewState.Error, retry: () -> Unit) {
        dataView.show()
        dataView.showError(state, retry)
    }
}
