/*
 * Turns HTML list markup into Android text spans while Html parses the markup. Each opening ul or
 * ol pushes a list object onto a stack. Each li asks the innermost list to mark where the item
 * starts. When the li closes, that list covers the item text with margin spans, plus bullet spans
 * for ul, sized by the stack depth. The companion first renames plain list tags to custom names,
 * which this handler treats the same as the plain ones.
 */
package com.melvinia.beacon.internal.presentation.extensions

import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.style.BulletSpan
import android.text.style.LeadingMarginSpan
import java.util.Stack
import org.xml.sax.XMLReader

internal class HtmlListTagHandler : Html.TagHandler {

  /**
   * Lists that are open now, innermost on top; its size is the nesting depth passed to closeItem
   * as the indentation.
   */
  private val lists = Stack<ListTag>()

  override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
    if (isUnorderedListTag(tag)) {
      processUlTag(opening)
    } else if (isOrderedListTag(tag)) {
      processOlTag(opening)
    } else if (isListTag(tag)) {
      processListItem(opening, output)
    }
  }

  private fun processUlTag(opening: Boolean) {
    if (opening) {
      lists.push(Ul())
    } else {
      lists.pop()
    }
  }

  private fun processOlTag(opening: Boolean) {
    if (opening) {
      lists.push(Ol())
    } else {
      lists.pop()
    }
  }

  private fun processListItem(opening: Boolean, output: Editable) {
    if (opening) {
      lists.peek().openItem(output)
    } else {
      lists.peek().closeItem(output, lists.size)
    }
  }

  private abstract class ListTag {

    /**
     * Starts the item on a fresh line and records its start with a zero-width span whose object is
     * this list.
     */
    open fun openItem(text: Editable) {
      appendBlankLineIfNeeded(text)
      // just put a span on the latest text to indicate the beginning of an item to handle
      text.setSpan(this, text.length, text.length, Spanned.SPAN_MARK_MARK)
    }

    /**
     * Takes the start of the latest ListTag mark as the item start and removes that mark. It then
     * applies the replacement spans from there to the end of the text; an item with no text gets
     * no spans.
     */
    fun closeItem(text: Editable, indentation: Int) {
      appendBlankLineIfNeeded(text)

      val replaces = getReplaces(text, indentation)
      val len = text.length
      val last = getLast(text)
      val where = text.getSpanStart(last)
      text.removeSpan(last)
      if (where != len) {
        for (replace in replaces) {
          text.setSpan(replace, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
      }
    }

    protected abstract fun getReplaces(
      text: Editable,
      indentation: Int
    ): Array<out Any>

    private fun appendBlankLineIfNeeded(text: Editable) {
      val len = text.length
      if (len > 0 && text[len - 1] != '\n') {
        text.append("\n")
      }
    }

    /**
     * The last element of the array from getSpans is taken as the mark of the item now being
     * closed.
     */
    private fun getLast(text: Spanned): ListTag? {
      val tags = text.getSpans(
          0,
          text.length,
          ListTag::class.java
      )
      return if (tags.isEmpty()) {
        null
      } else tags[tags.size - 1]
    }
  }

  private class Ul : ListTag() {
    /**
     * The outer margin is 20 px per level beyond the first. The bullet gap starts at 10; from
     * depth 2 on, the bullet's own leading margin is taken off it, and from depth 3 on, a further
     * 20 per extra level. For example, depth 1 gives margin 0 with a gap of 10.
     */
    override fun getReplaces(text: Editable, indentation: Int): Array<out Any> {
      // Nested BulletSpans increases distance between BULLET_SPAN and text, so we must prevent it.
      var bulletMargin =
        INDENT_PX
      if (indentation > 1) {
        bulletMargin = INDENT_PX - BULLET_SPAN.getLeadingMargin(true)
        if (indentation > 2) {
          // This get's more complicated when we add a LeadingMarginSpan into the same line:
          // we have also predict at which bullet indentation level we are, so we just reduce
          // the left margin
          bulletMargin -= (indentation - 2) * LIST_ITEM_INDENT_PX
        }
      }
      return arrayOf(
          LeadingMarginSpan.Standard(
              LIST_ITEM_INDENT_PX * (indentation - 1)
          ),
          BulletSpan(bulletMargin)
      )
    }
  }

  /**
   * Each ol has its own counter starting at 1, so nested and later lists number their items
   * independently.
   */
  private class Ol @JvmOverloads constructor(private var nextIdx: Int = 1) : ListTag() {
    override fun openItem(text: Editable) {
      super.openItem(text)
      // The number is appended after the start mark, so it falls inside the item's margin span.
      text.append(nextIdx++.toString())
          .append(". ")
    }

    /**
     * Depth 1 gives margin 0 and depth 2 gives 20. From depth 3 on, the subtraction cancels the
     * growth, so the margin stays 20; for example, depth 4 gives 60 - 40 = 20.
     */
    override fun getReplaces(text: Editable, indentation: Int): Array<out Any> {
      var numberMargin =
        LIST_ITEM_INDENT_PX * (indentation - 1)
      if (indentation > 2) {
        // Same as in unordered lists: counter the unwanted margin.
        numberMargin -= (indentation - 2) * LIST_ITEM_INDENT_PX
      }
      return arrayOf(LeadingMarginSpan.Standard(numberMargin))
    }
  }

  companion object {

    private const val OL_TAG = "ol"
    private const val CUSTOM_HS_OL_TAG = "custom_hs_ol"
    private const val UL_TAG = "ul"
    private const val CUSTOM_HS_UL_TAG = "custom_hs_ul"
    private const val LI_TAG = "li"
    private const val CUSTOM_HS_LI_TAG = "custom_hs_li"
    private const val INDENT_PX = 10
    /**
     * One nesting level indents twice the base 10 px, which is 20 px.
     */
    private const val LIST_ITEM_INDENT_PX = INDENT_PX * 2

    private val BULLET_SPAN = BulletSpan(INDENT_PX)

    /**
     * Rewrites only when the text contains a literal "<ol>", so HTML with only unordered lists is
     * returned unchanged. When it does rewrite, it renames every attribute-free, lower-case ol, ul
     * and li tag, opening and closing.
     */
    fun replaceHtmlListTagsWithCustomListTags(html: String): String {
      var html = html
      if (html.contains("<ol>")) html =
          html.replace("<" + OL_TAG + ">", "<" + CUSTOM_HS_OL_TAG + ">")
              .replace("<" + UL_TAG + ">", "<" + CUSTOM_HS_UL_TAG + ">")
              .replace("<" + LI_TAG + ">", "<" + CUSTOM_HS_LI_TAG + ">")
              .replace("</" + OL_TAG + ">", "</" + CUSTOM_HS_OL_TAG + ">")
              .replace("</" + UL_TAG + ">", "</" + CUSTOM_HS_UL_TAG + ">")
              .replace("</" + LI_TAG + ">", "</" + CUSTOM_HS_LI_TAG + ">")
      return html
    }
  }

  /**
   * Each tag check accepts both the plain and the custom name, in any letter case.
   */
  private fun isOrderedListTag(tag: String): Boolean {
    return OL_TAG.equals(tag, ignoreCase = true) || CUSTOM_HS_OL_TAG.equals(tag, ignoreCase = true)
  }

  private fun isUnorderedListTag(tag: String): Boolean {
    return UL_TAG.equals(tag, ignoreCase = true) || CUSTOM_HS_UL_TAG.equals(tag, ignoreCase = true)
  }

  private fun isListTag(tag: String): Boolean {
    return LI_TAG.equals(tag, ignoreCase = true) ||
        CUSTOM_HS_LI_TAG.equals(tag, ignoreCase = true)
  }
}
