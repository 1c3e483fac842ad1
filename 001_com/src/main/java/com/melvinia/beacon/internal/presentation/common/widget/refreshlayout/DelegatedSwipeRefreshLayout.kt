package com.melvinia.beacon.internal.presentation.common.widget.refreshlayout

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class DelegatedSwipeRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SwipeRefreshLayout(context, attrs) {

    private var delegate: ViewDelegate? = null

    fun setViewDelegate(delegate: ViewDelegate) {
        this.delegate = delegate
    }

    /**
     * With no delegate set, the platform check decides; once one is set, its answer fully replaces
     * that check and cannot be cleared.
     */
    override fun canChildScrollUp(): Boolean {
        // Consult the provided delegate to check if the delegated view is not ready to be pulled (scrolled down)
        // Otherwise continue with the regular behavior
        return delegate?.isReadyForPull() ?: super.canChildScrollUp()
    }
}
