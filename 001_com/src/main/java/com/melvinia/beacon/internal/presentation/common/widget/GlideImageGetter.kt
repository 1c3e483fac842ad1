/*
 * Supplies images to Html rendering by returning an empty placeholder drawable at once and loading
 * the real bitmap with Glide, with all disk caching on. When a bitmap arrives, its target scales
 * it to the TextView's width, gives the placeholder the same bounds and makes the placeholder draw
 * it. It then sets the text again so the TextView picks up the new size. Each target created is
 * kept in a list on the getter.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class GlideImageGetter(private val textView: TextView) : Html.ImageGetter {
    /**
     * Gets one entry per getDrawable call; nothing here ever removes entries.
     */
    var targets = mutableListOf<DrawablePlaceHolder>()

    /**
     * Called once per image in the HTML; the placeholder starts with empty bounds, so it takes no
     * space until its bitmap is loaded.
     */
    override fun getDrawable(source: String?): Drawable {
        val placeHolderDrawable = PlaceholderDrawable()
        val target = DrawablePlaceHolder(textView, placeHolderDrawable)
        Glide.with(textView.context)
                .asBitmap()
                .load(source)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                .into(target)
        targets.add(target)
        return placeHolderDrawable
    }

    @Suppress("MagicNumber")
    class DrawablePlaceHolder(val textView: TextView, val placeholder: PlaceholderDrawable) : SimpleTarget<Bitmap>() {

        private fun replaceImagePlaceholder(drawable: BitmapDrawable) {
            // Posted to the TextView so the width is read and the text updated on the view's
            // thread.
            textView.post {
                val width = textView.width
                // Fills the full width and keeps the aspect ratio with integer division, e.g.
                // width 1000 and a 400x200 bitmap give height 500.
                val height = (width * drawable.intrinsicHeight) / drawable.intrinsicWidth
                val rect = Rect(0, 0, width, height)
                drawable.bounds = rect
                (placeholder as BitmapDrawable).bounds = rect
                placeholder.drawable = drawable
                // Setting the same text again makes the TextView lay out its spans anew, so the
                // placeholder's new bounds take effect.
                textView.text = textView.text
                textView.invalidate()
            }
        }

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            replaceImagePlaceholder(BitmapDrawable(textView.resources, resource))
        }
    }

    /**
     * Draws nothing until a loaded drawable is assigned, then draws only that drawable.
     */
    inner class PlaceholderDrawable : BitmapDrawable() {
        var drawable: Drawable? = null

        override fun draw(canvas: Canvas) {
            drawable?.draw(canvas)
        }
    }
}
