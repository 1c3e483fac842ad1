/*
 * Fills and shows an error or empty-state panel made of a title, a description, an image and an
 * optional action button. Each public entry point first configures the button, then calls
 * updateAndShow, which writes the texts and image and makes the whole view visible. Strings for
 * misconfiguration, retry and thrown errors come from the injected BeaconStrings. Views are looked
 * up on every call from the layout inflated in onFinishInflate, so these methods work only after
 * inflation.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import com.melvinia.beacon.di.koin.KoinComponentHolder
import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.extensions.views.showOrHide
import com.melvinia.beacon.ui.R
import org.koin.core.inject

class BeaconErrorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinComponentHolder {
    private val stringResolver: BeaconStrings by inject()

    override fun onFinishInflate() {
        super.onFinishInflate()
        inflate(context, R.layout.hs_beacon_view_error, this)
    }

    /**
     * Uses an empty title, so the title is hidden, and never offers an action.
     */
    fun showMisconfiguredError() {
        findViewById<Button>(R.id.beaconErrorActionButton).hide()
        updateAndShow("", stringResolver.misconfiguredMessage(), R.drawable.hs_beacon_ic_config_error)
    }

    fun showEmpty(
        title: String,
        description: String,
        actionButtonText: String = "",
        actionOnClick: (() -> Unit)? = null
    ) {
        // The button appears only when a callback is given; with none it is hidden whatever the
        // text.
        setCustomAction(actionButtonText, actionOnClick)
        updateAndShow(title, description, R.drawable.hs_beacon_ic_search_empty)
    }

    fun showError(title: String, description: String, retry: (() -> Unit)? = null) {
        setRetry(retry)

        updateAndShow(
            title = title,
            description = description,
            imageRes = R.drawable.hs_beacon_error_blocks
        )
    }

    fun showError(error: Throwable, retry: (() -> Unit)? = null) {
        setRetry(retry)

        // The title stays hidden here; the description is the message BeaconStrings gives for this
        // throwable.
        updateAndShow(
            title = "",
            description = stringResolver.getErrorMessage(error),
            imageRes = R.drawable.hs_beacon_ic_error
        )
    }

    private fun setRetry(retry: (() -> Unit)? = null) {
        // A null retry hides the button; otherwise it is labelled with stringResolver.retry().
        setCustomAction(stringResolver.retry(), retry)
    }

    private fun updateAndShow(
        title: String,
        description: String,
        @DrawableRes imageRes: Int
    ) {
        findViewById<AppCompatTextView>(R.id.beaconErrorTitle).apply {
            text = title
            showOrHide(title.isNotEmpty())
        }
        findViewById<AppCompatTextView>(R.id.beaconErrorDescription).apply {
            text = description
            show()
        }
        findViewById<ImageView>(R.id.beaconErrorImage).setImageResource(imageRes)

        // Makes this view visible too, whichever entry point led here.
        show()
    }

    private fun setCustomAction(buttonText: String, onClick: (() -> Unit)? = null) {
        if (onClick == null) {
            findViewById<Button>(R.id.beaconErrorActionButton).hide()
        } else {
            findViewById<Button>(R.id.beaconErrorActionButton).apply {
                text = buttonText
                show()
                // Each call replaces the listener, so only the most recent callback runs.
                setOnClickListener {
                    onClick()
                }
            }
        }
    }

    /**
     * Shows the view for the given kind of error and returns this view, for chaining.
     */
    fun setErrorType(errorType: ErrorType): BeaconErrorView {
        when (errorType) {
            is ErrorType.MisconfigurationError -> showMisconfiguredError()
            is ErrorType.BeaconViewStateError -> showError(errorType.error, errorType.errorAction?.onAction)
        }
        return this
    }

    sealed class ErrorType {
        object MisconfigurationError : ErrorType()

        /**
         * A failed load or send; with an action the view offers a retry button running it.
         */
        class BeaconViewStateError(
            val error: Throwable,
            val errorAction: ErrorAction? = null
        ) : ErrorType()
    }

    /**
     * Wraps a callback so it can travel inside BeaconViewStateError.
     */
    class ErrorAction(val onAction: () -> Unit)
}
