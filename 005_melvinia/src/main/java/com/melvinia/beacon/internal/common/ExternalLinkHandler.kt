/*
 * Opens a URL in a custom tab whose toolbar uses the library's primary colour; the builder is made
 * once per handler and each open builds a fresh intent.
 */
package com.melvinia.beacon.internal.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.customtabs.CustomTabsIntent
import android.support.v4.content.ContextCompat
import com.melvinia.beacon.ui.R

internal class ExternalLinkHandler(private val context: Context) {

    private val builder = CustomTabsIntent.Builder()
        .setToolbarColor(ContextCompat.getColor(context, R.color.hs_beacon_colorPrimary))

    fun open(linkUri: String) {
        val customTabsIntent = builder.build()

        // EXTRA_REFERRER is only added from API 22 on; it names this app's package as the referrer
        // through an android-app URI.
        if (Build.VERSION.SDK_INT >= 22) {
            customTabsIntent.intent.putExtra(
                Intent.EXTRA_REFERRER,
                Uri.parse("android-app://" + context.packageName)
            )
        }

        customTabsIntent.launchUrl(context, Uri.parse(linkUri))
    }
}
