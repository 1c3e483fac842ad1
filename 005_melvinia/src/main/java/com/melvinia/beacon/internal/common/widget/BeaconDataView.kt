/*
 * Shows one of three children in a single frame: a loading spinner, a message view or a vertical
 * list. The children exist only after onFinishInflate, so the lateinit fields, and every method
 * that uses them, work only once the view has been inflated from XML. bindAdapter attaches an
 * adapter and switches to the list, while showLoading, showError and showEmpty hide the other
 * children. List items are spaced by ListPaddingDecoration, and overscroll edge effects take their
 * colour from the injected beaconColours.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.graphics.Rect
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.EdgeEffect
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.a.d.a as BeaconKoinComponent
import com.melvinia.beacon.internal.common.b as BeaconColours
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.l
import com.melvinia.beacon.ui.R
import org.koin.core.inject
import timber.log.Timber

class BeaconDataView : FrameLayout, BeaconKoinComponent {

    private val beaconColours: BeaconColours by inject()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    lateinit var loadingView: ProgressBar
    lateinit var messageView: BeaconMessageView
    lateinit var recyclerView: RecyclerView

    /**
     * Called only after XML inflation, so an instance made with a constructor in code never sets
     * these fields, and any show method on it throws UninitializedPropertyAccessException.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        View.inflate(context, R.layout.hs_beacon_view_data_view, this)
        messageView = findViewById(R.id.beacon_data_message_view)
        recyclerView = findViewById(R.id.beacon_data_recycler_view)
        loadingView = findViewById(R.id.beacon_data_loading_view)

        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(
            ListPaddingDecoration(context)
        )
        // A fresh EdgeEffect is built for each direction RecyclerView requests, so every edge gets
        // the same colour.
        recyclerView.edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
            override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
                val edgeEffect = EdgeEffect(view.context)
                edgeEffect.color = beaconColours.b()
                return edgeEffect
            }
        }
    }

    fun <VH: RecyclerView.ViewHolder> bindAdapter(adapter: RecyclerView.Adapter<VH>) {
        recyclerView.adapter = adapter
        showList()
    }

    /**
     * Each show method first calls show() on the frame itself, so a hidden BeaconDataView becomes
     * visible again.
     */
    fun showList() {
        show()
        loadingView.hide()
        messageView.hide()
        recyclerView.show()
    }

    fun showLoading() {
        show()
        loadingView.show()
        messageView.hide()
        recyclerView.hide()
    }

    /**
     * messageView is never hidden here, because setError fills it with the error state and the
     * optional retry action.
     */
    fun showError(errorState: l.b, retryAction: (() -> Unit)?) {
        show()
        loadingView.hide()
        recyclerView.hide()
        messageView.setError(errorState, retryAction)
        if (Beacon.logsEnabled()) {
            Timber.w(errorState.a(), "Beacon errorState: " + errorState.a().message)
        }
    }

    fun showEmpty(title: String, description: String) {
        messageView.setEmpty(title, description)
        loadingView.hide()
        recyclerView.hide()
    }

    /**
     * Direction -1 asks about scrolling upward, so this is true only when the list has moved away
     * from its top.
     */
    fun canScroll() = ViewCompat.canScrollVertically(recyclerView, -1)

    class ListPaddingDecoration(context: Context) : RecyclerView.ItemDecoration() {
        val margin_in_dp = 8f
        val margin: Int

        init {
            val resources = context.resources
            // The 8dp margin becomes pixels for the display density, for example 16 px at density
            // 2.0, and toInt drops any fraction.
            margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin_in_dp, resources.displayMetrics)
                    .toInt()
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // A view being removed or not yet bound reports NO_POSITION and keeps a zero offset.
            val itemPosition = parent.getChildAdapterPosition(view)
            if (itemPosition == RecyclerView.NO_POSITION) {
                return
            }

            // Neighbours each take half the margin, so gaps add up to one full margin, while the
            // list ends get a full margin. With margin 16, the first item gets top 16 and bottom
            // 8, middle items get 8 and 8, the last gets 8 and 16, and a single item gets 16 and
            // 16.
            outRect.top = margin / 2
            outRect.bottom = margin / 2

            if (itemPosition == 0) {
                outRect.top = margin
            }
            parent.adapter?.let { adapter ->
                if (itemPosition == adapter.itemCount - 1) {
                    outRect.bottom = margin
                }
            }
        }
    }
}
