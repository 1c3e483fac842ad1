/*
 * Opens a link in a Custom Tab whose toolbar uses the primary color from the given PageState; the
 * builder is made once and each openLink call builds a fresh intent from it.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.browser.customtabs.CustomTabsIntent

internal class CustomTabLauncher(
    private val context: Context,
    beaconColors: PageState
) {

    private val builder =
        CustomTabsIntent.Builder()
            .setToolbarColor(
                beaconColors.primaryColor
            )

    fun openLink(linkUri: String) =
        builder.build()
            .apply {
                // NEW_TASK lets launchUrl start the activity even when context is not an Activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // EXTRA_REFERRER is only available from API 22; it names this app as an
                    // android-app URI built from its package.
                    intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.packageName))
                }
            }
            .launchUrl(context, Uri.parse(linkUri))
}
