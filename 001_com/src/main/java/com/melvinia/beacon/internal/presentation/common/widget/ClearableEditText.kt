/*
 * A text field that shows a clear icon at its end while it has focus and holds text, and empties
 * itself when that icon is touched. Focus changes and text changes both go through showClearIcon,
 * which swaps only the end compound drawable and sets the flag that wasClearIconTouched reads. A
 * touch on the icon clears the text, hides the icon and notifies onClearListener instead of
 * reaching the normal edit handling. The shown flag is kept across recreation through
 * ClearIconSavedState, and the background is a white rounded shape set at construction.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View.BaseSavedState
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.melvinia.beacon.ui.R

class ClearableEditText @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr), TextWatcher {

    /**
     * Loaded once at construction and reused every time the icon is shown; if it is null, the end
     * slot stays empty when shown.
     */
    private var clearIconDrawable: Drawable? = ContextCompat.getDrawable(context, DEFAULT_CLEAR_ICON_RES_ID)
    /**
     * Tracks whether the end slot currently holds the clear icon; it gates hit testing and is the
     * value saved across recreation.
     */
    private var isClearIconShown = false

    /**
     * Called after a touch on the icon has emptied the field; when null, nothing is notified.
     */
    var onClearListener: OnClearListener? = null

    init {
        // Lets the drawable ask this view to redraw when the drawable changes.
        clearIconDrawable?.callback = this
        // Replaces any background coming from the style with the rounded white shape.
        applyCurvedCorners()
    }

    // The clear icon occupies the end compound drawable area.
    private fun wasClearIconTouched(event: MotionEvent): Boolean {
        // Any touch from the inner edge of the end padding out to the end edge counts, e.g.
        // width 400 and compoundPaddingEnd 48 accept x >= 352 (x <= 48 right-to-left). Always
        // false while the icon is hidden.
        val isRtl = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL
        return isClearIconShown && if (isRtl) event.x.toInt() <= compoundPaddingEnd
                else event.x.toInt() >= width - compoundPaddingEnd
    }

    private fun showClearIcon(show: Boolean) {
        // Indices are start, top, end and bottom; only the end slot (2) changes, so any other
        // compound drawables stay in place.
        val drawables = compoundDrawablesRelative
        if (show) {
            // The intrinsic-bounds variant gives the icon its size, which compoundPaddingEnd then
            // includes for hit testing.
            setCompoundDrawablesRelativeWithIntrinsicBounds(
                    drawables[0],
                    drawables[1],
                    clearIconDrawable,
                    drawables[3])
        } else {
            // Hiding the icon leaves the other drawables and their bounds as they are.
            setCompoundDrawablesRelative(drawables[0], drawables[1], null, drawables[3])
        }
        isClearIconShown = show
    }

    private fun applyCurvedCorners() {
        val curveRadius =
            resources.getDimension(R.dimen.hs_beacon_card_corner_radius)
        // All four corners use the same rounded radius.
        val shapeAppearanceModel = ShapeAppearanceModel()
            .toBuilder()
            .setAllCorners(CornerFamily.ROUNDED, curveRadius)
            .build()
        val shapeDrawable = MaterialShapeDrawable(shapeAppearanceModel)
        shapeDrawable.fillColor = ContextCompat.getColorStateList(context, R.color.hs_beacon_white)
        ViewCompat.setBackground(this, shapeDrawable)
    }

    override fun onSaveInstanceState(): Parcelable {
        val superState = super.onSaveInstanceState()
        // Wraps the parent's state so the icon flag is restored with it.
        return ClearIconSavedState(superState, isClearIconShown)
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // Expects the state built by onSaveInstanceState. The parent gets its part back first,
        // then the icon is applied again so the drawable matches the flag.
        val savedState = state as ClearIconSavedState
        super.onRestoreInstanceState(savedState.superState)
        isClearIconShown = savedState.isClearIconShown
        showClearIcon(isClearIconShown)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    /**
     * This also overrides TextView's own text-change hook, so it runs on each edit without a
     * registered watcher. Edits made while unfocused leave the icon as it is.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (hasFocus()) {
            val visible = s.isNotEmpty()
            showClearIcon(visible)
        }
    }

    override fun afterTextChanged(s: Editable) {}

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        val text = getText()
        // The icon shows only when gaining focus with text present, and it hides on any blur. For
        // example, focusing "abc" shows it, while focusing "" or losing focus hides it.
        val isVisible = focused && text != null && text.isNotEmpty()
        showClearIcon(isVisible)
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Any action inside the icon zone counts, including the first down event.
        val isTouched = wasClearIconTouched(event)
        if (isTouched) {
            // Empties the field; while focused, the resulting text change also hides the icon.
            text = null
            event.action = MotionEvent.ACTION_CANCEL
            showClearIcon(false)
            onClearListener?.didClearText()
            // super.onTouchEvent is skipped, and returning false leaves the touch unconsumed, so
            // after a down event the rest of the gesture is not delivered here.
            return false
        }

        return super.onTouchEvent(event)
    }

    interface OnClearListener {
        fun didClearText()
    }

    /**
     * Stores the icon flag after the parent's state, and read order must match write order.
     */
    class ClearIconSavedState : BaseSavedState {
        val isClearIconShown: Boolean

        constructor(superState: Parcelable?, isClearIconShown: Boolean) : super(superState) {
            this.isClearIconShown = isClearIconShown
        }

        private constructor(source: Parcel) : super(source) {
            // A nonzero byte means shown, matching the 1 or 0 written below.
            isClearIconShown = source.readByte().toInt() != 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeByte((if (isClearIconShown) 1.toByte() else 0).toByte())
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ClearIconSavedState> = object : Parcelable.Creator<ClearIconSavedState> {
                // The parcel constructor is private, so this creator is the only way to rebuild
                // the state from a parcel.
                override fun createFromParcel(source: Parcel): ClearIconSavedState {
                    return ClearIconSavedState(source)
                }

                override fun newArray(size: Int): Array<ClearIconSavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    companion object {
        @DrawableRes
        private val DEFAULT_CLEAR_ICON_RES_ID = R.drawable.hs_beacon_ic_close_dark
    }
}
