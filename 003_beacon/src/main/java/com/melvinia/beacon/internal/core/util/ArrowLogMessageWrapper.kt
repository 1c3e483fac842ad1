/*
 * wrap assembles the banner from top to bottom: height rows of slashes closing in toward the
 * message, an = rule, the message pushed toward the middle, a second rule, then height rows
 * opening away from it. Every row starts with the backtick prefix, and each slash row is one cell
 * repeated width + 1 times. The height-space spacer line sets the cell width, the rule length and
 * the message indent.
 */
package com.melvinia.beacon.internal.core.util

/**
 * Builds an ASCII-art banner: zigzag lines above and below a message framed by "=" rules.
 */
internal class ArrowLogMessageWrapper constructor(
    private val height: Int = 5,
    private val width: Int = 7
) {

    private val prefix = "`"

    private val backslash = "\\"
    private val slash = "/"
    private val spacer = " "

    fun wrap(msg: String): List<String> {
        val list = ArrayList<String>(height * 2 + 1)
        val spacerLine = repeatSpacer()

        list.addAll(sideLines(spacerLine))
        list.addAll(ruleLine(msg, spacerLine))
        list.addAll(centeredLine(msg, spacerLine))
        list.addAll(ruleLine(msg, spacerLine))
        list.addAll(mirroredLines(spacerLine))

        return list
    }

    /**
     * Gives height spaces, five by default, the base width for each section.
     */
    private fun repeatSpacer(): String {
        return (0 until height).fold("") { combined, _ ->
            "$combined$spacer"
        }
    }

    private fun sideLines(line: String): List<String> {
        val list = ArrayList<String>()
        // spacers starts at 2 × height and loses two spaces per row while previous gains one on
        // each side, so each cell stays 2 × height + 2 characters, 12 by default, and the slashes
        // meet as \/ on the last row.
        var spacers = line + line
        var previous = ""
        for (i in 0 until height) {
            previous = "$previous$spacer"
            spacers = spacers.replaceFirst(regex = Regex("$spacer$spacer"), replacement = "")
            val text = "$previous$backslash$spacers$slash$previous".repeatFold(width)
            list.add("$prefix$text")
        }
        return list
    }

    // Appends the string to itself `width` times (width + 1 copies in total).
    private fun String.repeatFold(width: Int) =
        (0 until width).fold(this) { combined, _ ->
            "$combined$this"
        }

    private fun ruleLine(msg: String, filler: String): List<String> {
        val list = ArrayList<String>()
        // The rule has (height + 2) × 2 × width characters, 98 with the defaults; the loop appends
        // '=' up to the builder's initial capacity to reach that count.
        val text = StringBuilder((filler.length + 2) * 2 * width)
        (0 until text.capacity()).forEach { _ -> text.append('=') }
        list.add("$prefix$text")
        return list
    }

    private fun centeredLine(msg: String, filler: String): List<String> {
        // Indents by half the rule length minus half the message, using integer division; with the
        // defaults, a 10-character message gets 49 - 5 = 44 spaces.
        val offset = (filler.length + 2) * width - (msg.length / 2)
        val text = (0 until offset).fold("") { combined, item ->
            "$combined${' '}"
        }
        val list = ArrayList<String>()
        list.add("$prefix$text$msg")
        return list
    }

    private fun mirroredLines(line: String): List<String> {
        val list = ArrayList<String>()
        var spacers = line
        var previous = ""
        (0 until height).forEach {
            // The first row has the slashes touching as /\; each later row drops one outer space
            // per side and adds two between the slashes, keeping the cell at 2 × height + 2
            // characters.
            list.add("$prefix${"$spacers$slash$previous$backslash$spacers".repeatFold(width)}")
            spacers = spacers.replaceFirst(regex = Regex(spacer), replacement = "")
            previous = "$previous$spacer${spacer}"
        }
        return list
    }
}
