/*
 * Turns a byte count into a short readable size with a binary (1024) unit step, returning a bare
 * "0" with no unit for zero or negative sizes.
 */
package com.melvinia.beacon.internal.domain.attachments

import java.text.DecimalFormat

object AttachmentSizeFormatter {

    private val UNITS = arrayOf("B", "kB", "MB", "GB", "TB")
    private const val BYTES = 1024L

    fun readableFileSize(size: Long): String {
        if (size <= 0) {
            return "0"
        }
        // The whole 1024-power picks the unit: 2048 gives about 1.1, truncated to 1, so 2048 /
        // 1024 prints "2 kB".
        val digitGroups = (Math.log10(size.toDouble()) / Math.log10(BYTES.toDouble())).toInt()
        val df = DecimalFormat("#,##0.#")
        val formattedSize = df.format(size / Math.pow(BYTES.toDouble(), digitGroups.toDouble()))
        return "$formattedSize ${UNITS[digitGroups]}"
    }
}
