/*
 * Shows a circular avatar that loads an image from a URL, falls back to initials drawn over a
 * solid fill, or calls hide() on itself when neither can be shown. The constructor reads border
 * color and width from XML into fields. onFinishInflate then inflates the child layout and applies
 * those values, so the render methods only work after inflation. renderOrHide and renderOrInitials
 * choose a path from the URL and initials. render starts the load and runs a fallback lambda if it
 * fails.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import com.melvinia.beacon.di.koin.KoinComponentHolder
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.melvinia.beacon.internal.presentation.common.AvatarColors
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.loadAvatarImage
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.ui.R
import de.hdodenhof.circleimageview.CircleImageView
import org.koin.core.inject

/**
 * A circular avatar view that renders an avatar image, falls back to initials
 * when the image can't be shown, or hides itself when there is nothing to show.
 */
internal class ResizableAvatarView : RelativeLayout, KoinComponentHolder {

    /**
     * Injected lazily through Koin and read at each render for the background and text colors.
     */
    private val colors: AvatarColors by inject()

    private var borderColor: Int = DEFAULT_BORDER_COLOR
    private var borderWidth: Int = DEFAULT_BORDER_WIDTH

    /**
     * Reads no attributes, so the border stays white with zero width.
     */
    constructor(context: Context) : super(context, null)

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    @SuppressLint("CustomViewStyleable")
    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        // A defStyleRes of 0 means only the XML attributes and the theme's defStyleAttr supply
        // values.
        val attributes = context.obtainStyledAttributes(
            attrs,
            R.styleable.hs_beacon_AvatarView,
            defStyleAttr,
            0
        )
        borderColor = attributes.getColor(
            R.styleable.hs_beacon_AvatarView_hs_beacon_border_color,
            DEFAULT_BORDER_COLOR
        )
        borderWidth = attributes.getDimensionPixelSize(
            R.styleable.hs_beacon_AvatarView_hs_beacon_border_width,
            DEFAULT_BORDER_WIDTH
        )
        attributes.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The children are inflated here rather than in the constructor, so the border fields are
        // already set when they are applied below.
        View.inflate(context, R.layout.hs_beacon_view_resizable_avatar, this)

        findViewById<CircleImageView>(R.id.avatarImage).also {
            it.setBorderColor(borderColor)
            it.setBorderWidth(borderWidth)
        }
        setGravity(Gravity.CENTER)

        findViewById<CircleImageView>(R.id.avatarImage).setCircleBackgroundColor(colors.backgroundColor())
    }

    private fun renderInitials(initials: String) {
        findViewById<AppCompatTextView>(R.id.avatarInitials).let {
            it.show()
            it.text = initials
            it.setTextColor(colors.textColor())
        }
        findViewById<CircleImageView>(R.id.avatarImage).let {
            // Replaces any earlier image with a solid drawable in the background color and makes
            // the circle background transparent.
            it.setImageDrawable(ColorDrawable(colors.backgroundColor()))
            it.setCircleBackgroundColorResource(android.R.color.transparent)
        }
    }

    private fun render(
        imageUrl: String,
        fallback: () -> Unit
    ) {
        // Hides initials left from an earlier call before the new load starts.
        findViewById<AppCompatTextView>(R.id.avatarInitials).hide()
        val imageView = findViewById<CircleImageView>(R.id.avatarImage)
        imageView.loadAvatarImage(imageUrl, object : DrawableImageViewTarget(imageView) {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                super.onResourceReady(resource, transition)
                // A successful load always leaves the initials hidden.
                this@ResizableAvatarView.findViewById<AppCompatTextView>(R.id.avatarInitials).hide()
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)
                // The caller's lambda decides what a failed load shows: hidden view or initials.
                fallback()
            }
        })
    }

    private fun renderNoImageOrInitials() {
        hide()
    }

    fun renderOrHide(imageUrl: String?) {
        // A null, empty or whitespace URL such as " " skips loading and hides the view.
        if (imageUrl.isNullOrBlank()) {
            renderNoImageOrInitials()
        } else {
            render(imageUrl) {
                renderNoImageOrInitials()
            }
        }
    }

    /**
     * A blank URL with initials "AB" shows "AB", and blank with blank hides. Any non-blank URL
     * loads the image and shows the initials only if the load fails.
     */
    fun renderOrInitials(
        initials: String,
        imageUrl: String?
    ) {
        if (imageUrl.isNullOrBlank()) {
            if (initials.isBlank()) {
                renderNoImageOrInitials()
            } else {
                renderInitials(initials)
            }
        } else {
            render(imageUrl) {
                renderInitials(initials)
            }
        }
    }

    companion object {
        private const val DEFAULT_BORDER_COLOR = Color.WHITE
        private const val DEFAULT_BORDER_WIDTH = 0
    }
}
