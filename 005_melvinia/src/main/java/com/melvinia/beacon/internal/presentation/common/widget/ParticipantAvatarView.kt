/*
 * Circular participant avatar that shows a remote image, coloured initials, or nothing. Border
 * colour, border width and initials text size are read from XML attributes in `init` and applied
 * to the child views in `onFinishInflate`. `renderOrHide` and `renderOrInitials` choose between
 * image, initials and hiding. When an image is requested, they hand `render` a fallback that runs
 * only if the image load fails.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import com.melvinia.beacon.di.koin.KoinComponentHolder
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.RelativeLayout
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.melvinia.beacon.internal.presentation.common.AvatarColors
import com.melvinia.beacon.internal.presentation.extensions.views.dpToPx
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.loadAvatarImage
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_view_participant_avatar.view.*
import org.koin.core.inject

@SuppressLint("CustomViewStyleable")
open class ParticipantAvatarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), KoinComponentHolder {

    /**
     * Supplies the text and background colours for initials, injected through Koin.
     */
    private val colors: AvatarColors by inject()

    private var borderColor: Int = DEFAULT_BORDER_COLOR
    private var borderWidth: Int = DEFAULT_BORDER_WIDTH
    private var initialsTextSize: Int = DEFAULT_INITIALS_TEXT_SIZE

    init {
        inflate(context, R.layout.hs_beacon_view_participant_avatar, this)
        // Each attribute falls back to the matching companion default when it is not set. The
        // typed array is recycled once the values are read.
        context.obtainStyledAttributes(attrs, R.styleable.hs_beacon_AvatarView, defStyleAttr, 0)
            .apply {
                borderColor = getColor(R.styleable.hs_beacon_AvatarView_hs_beacon_border_color, DEFAULT_BORDER_COLOR)
                borderWidth = getDimensionPixelSize(R.styleable.hs_beacon_AvatarView_hs_beacon_border_width, DEFAULT_BORDER_WIDTH)
                initialsTextSize = getDimensionPixelSize(R.styleable.hs_beacon_AvatarView_hs_beacon_initials_text_size, DEFAULT_INITIALS_TEXT_SIZE)
                recycle()
            }
    }

    /**
     * Initials are hidden before the load starts and hidden again once the image arrives. On
     * failure the caller's fallback decides what replaces the image.
     */
    private fun render(imageUrl: String, fallback: () -> Unit) {
        avatarInitials.hide()
        avatarImage.loadAvatarImage(imageUrl, object : DrawableImageViewTarget(avatarImage) {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                super.onResourceReady(resource, transition)
                avatarInitials.hide()
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)
                fallback()
            }
        })
    }

    /**
     * Hides the whole avatar view, not only its children.
     */
    private fun renderNoImageOrInitials() {
        hide()
    }

    /**
     * Pushes the values read in `init` onto the child views from the inflated layout.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        avatarImage.borderColor = borderColor
        avatarImage.borderWidth = borderWidth

        avatarInitials.setTextSize(TypedValue.COMPLEX_UNIT_PX, initialsTextSize.toFloat())
    }

    /**
     * A null or blank URL hides the avatar at once. A failed image load hides it as well.
     */
    fun renderOrHide(imageUrl: String?) {
        if (imageUrl.isNullOrBlank()) {
            renderNoImageOrInitials()
        } else {
            render(imageUrl = imageUrl) {
                renderNoImageOrInitials()
            }
        }
    }

    /**
     * URL null or blank with initials "AB" shows "AB". URL null with initials " " hides the view.
     * With a non-blank URL, a failed load shows the initials even if they are blank.
     */
    fun renderOrInitials(initials: String, imageUrl: String?) {
        if (imageUrl.isNullOrBlank()) {
            if (initials.isNotBlank()) {
                renderInitials(initials = initials)
            } else {
                renderNoImageOrInitials()
            }
        } else {
            render(imageUrl = imageUrl) {
                renderInitials(initials = initials)
            }
        }
    }

    /**
     * Paints a solid background colour into the image view so the initials sit on a coloured
     * circle instead of an old image.
     */
    fun renderInitials(initials: String) {
        avatarInitials.show()
        avatarInitials.text = initials
        avatarInitials.setTextColor(colors.textColor())
        avatarImage.setImageDrawable(ColorDrawable(colors.backgroundColor()))
    }

    companion object {
        private const val DEFAULT_BORDER_COLOR = Color.WHITE
        private const val DEFAULT_BORDER_WIDTH = 0
        /**
         * Computed once when the companion is initialised.
         */
        private val DEFAULT_INITIALS_TEXT_SIZE = 11.dpToPx()
    }
}
