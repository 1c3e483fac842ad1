/*
 * Turns a TextView's text into styled HTML with images and links, sends URL taps to a callback,
 * and switches a TextInputLayout between an error look and its normal look.
 * formatTextAsHtmlWithImages parses the current text, and handleUrlClicks can then swap each
 * URLSpan in it for a ClickableSpan that passes the url to the caller. showError(true) paints the
 * error colors and icon. showError(false) and resetIfNotEmpty both fall back to initialState,
 * which restores the given icon or none, plus the palette's stroke colors. Both looks build their
 * stroke and hint colors through colorStateList, which picks one color for the focused state and
 * another for all other states.
 */
package com.melvinia.beacon.internal.presentation.extensions.view

import android.content.res.ColorStateList
import android.os.Build
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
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
import com.melvinia.beacon.internal.presentation.common.ColorPalette
import com.melvinia.beacon.internal.presentation.common.widget.GlideImageGetter
import com.melvinia.beacon.internal.presentation.extensions.HtmlListTagHandler
import com.melvinia.beacon.ui.R

fun TextView.formatTextAsHtmlWithImages() {
  // Null or empty text leaves the view untouched.
  if (!text.isNullOrEmpty()) {
    val imageGetter = GlideImageGetter(this)

    // From API 24 on, list tags are rewritten by HtmlListTagHandler before parsing; older versions
    // parse the text as it is.
    val htmlText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      HtmlListTagHandler.replaceHtmlListTagsWithCustomListTags(text.toString())
    } else {
      text.toString()
    }

    // Wrapping in SpannableString lets spans be read, added and set again below.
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
    // Each saved link goes back on its original range.
    htmlLinks.forEach { (link, start, end) -> html.setSpan(link, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
    // No movement method is set here, so links only respond to taps once handleUrlClicks or the
    // caller sets one.
    text = html
  }
}

fun TextView.handleUrlClicks(onUrlClick: ((String) -> Unit)?) {
  val spannableText = SpannableStringBuilder.valueOf(text)
  val urlSpans =
    spannableText.getSpans(0, spannableText.length, URLSpan::class.java)
  for (urlSpan: URLSpan in urlSpans) {
    // Each URLSpan gets a ClickableSpan over the same range; with a null callback, tapping does
    // nothing.
    spannableText.setSpan(object : ClickableSpan() {
      override fun onClick(widget: View) {
        onUrlClick?.invoke(urlSpan.url)
      }
    }, spannableText.getSpanStart(urlSpan), spannableText.getSpanEnd(urlSpan), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    // Removing the URLSpan leaves only the callback span to answer a tap on that range.
    spannableText.removeSpan(urlSpan)
  }
  text = spannableText
  // LinkMovementMethod is what sends taps on the text to its ClickableSpans.
  movementMethod = LinkMovementMethod.getInstance()
}

fun TextInputLayout.resetIfNotEmpty(textValue: Editable, colors: ColorPalette) {
  // Empty input keeps the current state, so an error stays shown until text is typed.
  if (textValue.length > 0) {
    // No icon is passed, so the reset look has no end icon.
    this.showError(show = false, colors = colors)
  }
}

fun TextInputLayout.showError(show: Boolean, colors: ColorPalette, @DrawableRes icon: Int? = null) {
  if (show) {
    endIconMode = TextInputLayout.END_ICON_CUSTOM
    endIconDrawable = context.getDrawable(R.drawable.hs_beacon_ic_text_input_error)
    // Update background color
    boxBackgroundColor = ContextCompat.getColor(
      context, R.color.hs_beacon_input_field_error_bg
    )

    val errorColor: Int = ContextCompat.getColor(
      context, R.color.hs_beacon_input_field_error_activation
    )

    // Update stroke & hint color
    boxStrokeColor = errorColor
    // The error color applies when focused, and a separate not-focused error color applies
    // otherwise.
    val errorColorStateList = colorStateList(
      focused = errorColor,
      notFocused = ContextCompat.getColor(
        context, R.color.hs_beacon_input_field_error_activation_not_focused
      )
    )

    setBoxStrokeColorStateList(errorColorStateList)
    hintTextColor = errorColorStateList
    // The end icon gets the error color in every state, unlike the stroke and hint.
    setEndIconTintList(ColorStateList.valueOf(errorColor))
  } else {
    // The icon argument is only used on this path.
    initialState(colors, icon)
  }
}

fun TextInputLayout.initialState(colors: ColorPalette, @DrawableRes icon: Int? = null) {
  // A null icon removes the end icon entirely.
  if (icon == null) {
    endIconMode = TextInputLayout.END_ICON_NONE
  } else {
    endIconMode = TextInputLayout.END_ICON_CUSTOM
    endIconDrawable = context.getDrawable(icon)
  }

  // The transparent background undoes the error background.
  boxBackgroundColor = ContextCompat.getColor(
    context, R.color.hs_beacon_transparent
  )

  setBoxStrokeColorStateList(colorStateList(
    focused = colors.activation(),
    notFocused = ContextCompat.getColor(
      context, R.color.hs_beacon_input_field_activation_not_focused
    )
  ))

  // One default color serves as hint and end-icon tint in every state.
  ColorStateList.valueOf(
    ContextCompat.getColor(context, R.color.hs_beacon_default_hint_text)
  ).let {
    hintTextColor = it
    setEndIconTintList(it)
  }
}

/**
 * The first matching state set wins, and the empty set matches any state, so it must come last: a
 * focused view gets the focused color, and any other view gets notFocused.
 */
private fun colorStateList(@ColorInt focused: Int, @ColorInt notFocused: Int): ColorStateList {
  return ColorStateList(
    arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
    intArrayOf(focused, notFocused)
  )
}
