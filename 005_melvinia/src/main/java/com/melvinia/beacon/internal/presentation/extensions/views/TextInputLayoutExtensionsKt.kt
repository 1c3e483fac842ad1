/*
 * Formats TextView content and styles Material text fields. The HTML helper parses text into
 * spans, including images and list tags, and adds links; handleUrlClicks then sends link taps to a
 * callback. For fields, showError(true) applies error colors and an icon, while showError(false)
 * and resetIfNotEmpty fall back to initialState. Both build their stroke colors through
 * buildColorStateList, so the focused state gets one color and all other states another.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

import android.content.res.ColorStateList
import android.os.Build
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.text.util.LinkifyCompat
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.presentation.common.PageState
import com.melvinia.beacon.internal.presentation.common.widget.GlideImageGetter
import com.melvinia.beacon.internal.presentation.extensions.HtmlListTagHandler
import com.melvinia.beacon.ui.R

internal fun TextView.formatTextAsHtmlWithImages() {
    // Empty or null text is left as is, with no parsing and no link setup.
    if (text.isNullOrEmpty()) {
        return
    }

    val imageGetter = GlideImageGetter(this)
    // Only on API N and above are list tags rewritten by HtmlListTagHandler before parsing; older
    // versions parse the raw text.
    val htmlText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        HtmlListTagHandler.replaceHtmlListTagsWithCustomListTags(text.toString())
    } else {
        text.toString()
    }

    // The result is copied into a SpannableString so its spans can be read and changed below;
    // images come through GlideImageGetter bound to this view.
    val html = SpannableString(HtmlCompat.fromHtml(
        htmlText,
        HtmlCompat.FROM_HTML_MODE_LEGACY,
        imageGetter,
        HtmlListTagHandler()
    ))
    // Plain web addresses and emails in the parsed text become links. Linkify drops the links the
    // text already has, so the HTML's own links are put back after it.
    val htmlLinks = html.getSpans(0, html.length, URLSpan::class.java).map { Triple(it, html.getSpanStart(it), html.getSpanEnd(it)) }
    LinkifyCompat.addLinks(html, Linkify.ALL)
    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge outside the restored link.
    htmlLinks.forEach { (link, start, end) -> html.setSpan(link, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
    text = html
}

/**
 * Swaps each URLSpan for a ClickableSpan over the same range that passes the span's URL to the
 * callback; with a null callback, a tap does nothing.
 */
internal fun TextView.handleUrlClicks(onUrlClicked: ((String) -> Unit)?) {
    val spannableText = SpannableStringBuilder.valueOf(text)

    spannableText
        .getSpans(0, spannableText.length, URLSpan::class.java)
        .forEach { urlSpan ->
            spannableText.setSpan(
                object : ClickableSpan() {
                    override
                    fun onClick(widget: View) {
                        onUrlClicked?.invoke(urlSpan.url)
                    }
                },
                spannableText.getSpanStart(urlSpan),
                spannableText.getSpanEnd(urlSpan),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )

            // The URLSpan is removed so that only the new span handles a tap on that range.
            spannableText.removeSpan(urlSpan)
        }

    text = spannableText
    // Without LinkMovementMethod, the TextView does not deliver taps to its ClickableSpans.
    movementMethod = LinkMovementMethod.getInstance()
}

/**
 * Clears the error styling only once the field holds some text; empty input keeps the error shown.
 */
internal fun TextInputLayout.resetIfNotEmpty(textValue: Editable, colors: PageState) {
    if (textValue.isNotEmpty()) {
        showError(false, colors)
    }
}

@Suppress("DEPRECATION")
internal fun TextInputLayout.showError(
    show: Boolean,
    colors: PageState,
    @DrawableRes inactiveIcon: Int? = null
) {
    // Error look: custom error icon, error background, an error stroke that differs when focused,
    // a matching hint color, and an icon tinted with the focused color.
    if (show) {
        endIconMode = TextInputLayout.END_ICON_CUSTOM
        endIconDrawable = context.getDrawable(R.drawable.hs_beacon_ic_text_input_error)

        val colorError = ContextCompat.getColor(context, R.color.hs_beacon_input_field_error_bg)
        setBoxBackgroundColor(colorError)

        val activeColor = ContextCompat.getColor(
            context, R.color.hs_beacon_input_field_error_activation
        )
        setBoxStrokeColor(activeColor)

        val inactiveColor = ContextCompat.getColor(
            context, R.color.hs_beacon_input_field_error_activation_not_focused
        )

        val stateList = buildColorStateList(activeColor, inactiveColor)
        setBoxStrokeColorStateList(stateList)
        hintTextColor = stateList
        setEndIconTintList(ColorStateList.valueOf(activeColor))

    } else {
        // Hiding the error applies the normal styling, so the optional inactiveIcon shows again.
        initialState(colors, inactiveIcon)
    }
}

@Suppress("DEPRECATION")
internal fun TextInputLayout.initialState(
    colors: PageState,
    @DrawableRes inactiveIcon: Int? = null
) {
    // With no inactiveIcon the end icon is removed; otherwise the given drawable is shown as a
    // custom end icon.
    if (inactiveIcon == null) {
        endIconMode = TextInputLayout.END_ICON_NONE
    } else {
        endIconMode = TextInputLayout.END_ICON_CUSTOM
        endIconDrawable = context.getDrawable(inactiveIcon)
    }

    val transparent = ContextCompat.getColor(context, R.color.hs_beacon_transparent)
    setBoxBackgroundColor(transparent)

    // The focused stroke color is taken directly from colors.pageSize.
    val activeColor = colors.pageSize
    val inactiveColor =
        ContextCompat.getColor(context, R.color.hs_beacon_input_field_activation_not_focused)

    setBoxStrokeColorStateList(buildColorStateList(activeColor, inactiveColor))

    // Hint and end icon share one default color in every state, focused or not.
    ColorStateList.valueOf(
        ContextCompat.getColor(context, R.color.hs_beacon_default_hint_text)
    ).also { stateList ->
        hintTextColor = stateList
        setEndIconTintList(stateList)
    }
}

// Focused state uses the active color, every other state the inactive one
@Suppress("SameParameterValue")
private fun buildColorStateList(
    @ColorInt activeColor: Int,
    @ColorInt inactiveColor: Int
): ColorStateList {
    // States are matched in order and the first match wins: a focused field matches the first
    // entry, and the empty array matches any state, so it must come last.
    return ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_focused), intArrayOf()
        ), intArrayOf(activeColor, inactiveColor)
    )
}
