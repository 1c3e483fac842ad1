/*
 * Html.TagHandler that turns list items into leading-margin and bullet spans. Html passes tags it
 * does not recognise to the handler, and replaceHtmlListTagsWithCustomListTags renames the list
 * tags to custom names before parsing. A stack holds one object per open list. An opening li marks
 * the item start with that object, and the closing li spans from the mark to the end, indented by
 * the stack depth.
 */
package com.melvinia.beacon.internal.core.extensions

import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.style.BulletSpan
import android.text.style.LeadingMarginSpan
import java.util.Stack
import org.xml.sax.XMLReader

/**
 * Renders ordered and unordered HTML lists as indented spans.
 */
class HtmlListTagHandler : Html.TagHandler {

    companion object {
        private const val OL_TAG = "ol"
        private const val CUSTOM_HS_OL_TAG = "custom_hs_ol"

        private const val UL_TAG = "ul"
        private const val CUSTOM_HS_UL_TAG = "custom_hs_ul"

        private const val LI_TAG = "li"
        private const val CUSTOM_HS_LI_TAG = "custom_hs_li"

        private const val INDENT_PX = 10
        private const val LIST_ITEM_INDENT_PX = INDENT_PX * 2
        /**
         * Shared instance used only to read a bullet's leading margin.
         */
        private val BULLET_SPAN = BulletSpan(INDENT_PX)

        /**
         * Tags are renamed only when the exact text "<ol>" occurs. Otherwise, even with ul lists,
         * the string comes back unchanged.
         */
        fun replaceHtmlListTagsWithCustomListTags(html: String): String {
            return if (html.contains("<$OL_TAG>")) {
                html.replace("<$OL_TAG>", "<$CUSTOM_HS_OL_TAG>")
                    .replace("<$UL_TAG>", "<$CUSTOM_HS_UL_TAG>")
                    .replace("<$LI_TAG>", "<$CUSTOM_HS_LI_TAG>")
                    .replace("</$OL_TAG>", "</$CUSTOM_HS_OL_TAG>")
                    .replace("</$UL_TAG>", "</$CUSTOM_HS_UL_TAG>")
                    .replace("</$LI_TAG>", "</$CUSTOM_HS_LI_TAG>")
            } else html
        }
    }

    /**
     * Its size is the nesting level passed as indentation, which is 1 for a top-level list.
     */
    private val lists = Stack<ListTag>()

    private abstract class ListTag {
        open fun openItem(text: Editable) {
            if (text.isNotEmpty() && text[text.length - 1] != '\n') {
                text.append("\n")
            }
            val len = text.length
            // The zero-length mark keeps its place when text is appended after it, so it stays at
            // the item's start.
            text.setSpan(this, len, len, Spanned.SPAN_MARK_MARK)
        }

        fun closeItem(text: Editable, indentation: Int) {
            if (text.isNotEmpty() && text[text.length - 1] != '\n') {
                text.append("\n")
            }
            val replaces = getReplaces(text, indentation)
            val len = text.length
            // Takes the last ListTag span that getSpans returns as the start of the item being
            // closed.
            val listTag = getLast(text)
            val where = text.getSpanStart(listTag)
            text.removeSpan(listTag)
            // Empty items get no spans.
            if (where != len) {
                for (replace in replaces) {
                    text.setSpan(replace, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }

        protected abstract fun getReplaces(text: Editable, indentation: Int): Array<Any>

        private fun getLast(text: Spanned): ListTag? {
            val listTags = text.getSpans(0, text.length, ListTag::class.java)
            return if (listTags.isEmpty()) null else listTags.last()
        }
    }

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        if (UL_TAG.equals(tag, ignoreCase = true) || CUSTOM_HS_UL_TAG.equals(tag, ignoreCase = true)) {
            if (opening) {
                lists.push(Ul())
            } else {
                lists.pop()
            }
        } else if (OL_TAG.equals(tag, ignoreCase = true) || CUSTOM_HS_OL_TAG.equals(tag, ignoreCase = true)) {
            if (opening) {
                lists.push(Ol())
            } else {
                lists.pop()
            }
        } else if (LI_TAG.equals(tag, ignoreCase = true) || CUSTOM_HS_LI_TAG.equals(tag, ignoreCase = true)) {
            if (opening) {
                // peek throws EmptyStackException when an li appears outside any list.
                lists.peek().openItem(output)
            } else {
                lists.peek().closeItem(output, lists.size)
            }
        }
    }

    private class Ul : ListTag() {
        override fun getReplaces(text: Editable, indentation: Int): Array<Any> {
            // Level 1 gives margin 0 with a 10px bullet gap. Level 2 gives a 20px margin, and the
            // gap drops by the bullet's own leading margin. Each level past 2 takes another 20 off
            // the gap.
            var bulletMargin = INDENT_PX
            if (indentation > 1) {
                bulletMargin = INDENT_PX - BULLET_SPAN.getLeadingMargin(true)
                if (indentation > 2) {
                    bulletMargin -= (indentation - 2) * LIST_ITEM_INDENT_PX
                }
            }
            return arrayOf(
                LeadingMarginSpan.Standard(LIST_ITEM_INDENT_PX * (indentation - 1)),
                BulletSpan(bulletMargin)
            )
        }
    }

    private class Ol : ListTag {
        /**
         * Each list has its own counter, so a nested ordered list starts again at 1.
         */
        private var nextIdx: Int

        constructor() {
            this.nextIdx = 1
        }

        constructor(nextIdx: Int) {
            this.nextIdx = nextIdx
        }

        override fun openItem(text: Editable) {
            super.openItem(text)
            // The number goes after the mark, so it is part of the indented item text.
            text.append((nextIdx++).toString()).append(". ")
        }

        override fun getReplaces(text: Editable, indentation: Int): Array<Any> {
            // Level 1 gives 0, level 2 gives 20 and level 3 gives 40 − 20 = 20. From level 2 on
            // the margin stays 20px.
            var numberMargin = LIST_ITEM_INDENT_PX * (indentation - 1)
            if (indentation > 2) {
                // Same as in unordered lists: reduce the number indent
                // by the same amount as bullets are indented.
                numberMargin -= (indentation - 2) * LIST_ITEM_INDENT_PX
            }
            return arrayOf(LeadingMarginSpan.Standard(numberMargin))
        }
    }
}
