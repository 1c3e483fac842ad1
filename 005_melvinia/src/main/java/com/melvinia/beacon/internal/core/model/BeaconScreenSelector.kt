/*
 * Names the screen the beacon should open, along with its string arguments. Construction fails
 * with SDKInitException when an article or search screen lacks a non-empty first argument, so such
 * a selector can never exist. default() builds a DEFAULT selector with no arguments.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.SDKInitException
import com.melvinia.beacon.model.BeaconScreens

import java.io.Serializable

data class BeaconScreenSelector(
    val screen: BeaconScreens = BeaconScreens.DEFAULT,
    val args: List<String> = emptyList()
) : Serializable {
    init {
        when (screen) {
            BeaconScreens.ARTICLE_SCREEN -> {
                // The isEmpty check must come first so args[0] is never read from an empty list.
                // Only the first argument is checked, and any further arguments are allowed.
                if (args.isEmpty() || args[0].isEmpty())
                    throw SDKInitException("You cannot open an article screen without adding an article id")
            }

            BeaconScreens.SEARCH_SCREEN -> {
                if (args.isEmpty() || args[0].isEmpty())
                    throw SDKInitException("You cannot open a search screen without adding a search term")
            }

            else -> {
                /* NO-OP */
            }
        }
    }

    companion object {
        fun default() =
            BeaconScreenSelector(screen = BeaconScreens.DEFAULT, args = arrayListOf())
    }
}
