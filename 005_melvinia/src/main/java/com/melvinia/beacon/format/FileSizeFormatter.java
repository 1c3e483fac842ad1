/*
 * Formats a byte count as a readable size with 1024-based units through one stateless instance.
 */
package com.melvinia.beacon.format;

import java.text.DecimalFormat;

import org.jetbrains.annotations.NotNull;

public final class FileSizeFormatter {

    public static final FileSizeFormatter INSTANCE = new FileSizeFormatter();

    private static final String units[] = new String[] {"B", "kB", "MB", "GB", "TB"};

    private FileSizeFormatter(){};

    @NotNull
    public final String formatBytes(long bytes){
        if (bytes <= 0) {
            return "0";
        }

        // The log base 1024 picks the unit. For 1536 it is about 1.058, which truncates to 1, so
        // the result is 1536/1024, shown as "1.5 kB".
        double digitGroups = (Math.log10((double) bytes) / Math.log10(1024.0));

        DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");

        return decimalFormat.format(
            bytes / Math.pow(1024.0d, (int) digitGroups))
            + " "
            + units[(int) digitGroups];
    }
}
