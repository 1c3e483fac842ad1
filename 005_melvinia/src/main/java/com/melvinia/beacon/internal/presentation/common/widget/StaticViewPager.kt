package com.melvinia.beacon.internal.presentation.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose pages are its own children declared in XML, in their order (no adapter is set
 * by callers). A page's title is its android:tag. Swiping between pages can be turned off.
 */
internal class StaticViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    private var horizontalScrollEnabled = true

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The children stay in place (so they can be found before the first layout) and the
        // adapter serves them as the pages, which is how ViewPager lays out its pages.
        val pages = (0 until childCount).map { getChildAt(it) }
        offscreenPageLimit = pages.size
        adapter = ChildPagesAdapter(pages)
    }

    fun setHorizontalScrollEnabled(enabled: Boolean) {
        horizontalScrollEnabled = enabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        horizontalScrollEnabled && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean =
        horizontalScrollEnabled && super.onTouchEvent(ev)

    private class ChildPagesAdapter(private val pages: List<View>) : PagerAdapter() {

        override fun getCount(): Int = pages.size

        override fun isViewFromObject(view: View, page: Any): Boolean = view === page

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = pages[position]
            if (page.parent == null) {
                container.addView(page)
            }
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
            container.removeView(page as View)
        }

        override fun getPageTitle(position: Int): CharSequence? = pages[position].tag as? CharSequence
    }
}
