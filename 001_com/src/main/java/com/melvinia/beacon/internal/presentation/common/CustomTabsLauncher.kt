/*
 * Opens links in a Custom Tab whose toolbar uses the palette's primary color, read once when the
 * launcher is built. Each launch is flagged as a new task so a non-activity context can start it,
 * and on API 22 and up it names this app's package as referrer.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.browser.customtabs.CustomTabsIntent

internal class CustomTabsLauncher(
  private val context: Context,
  beaconColors: ColorPalette
) {

  private val tabsBuilder = CustomTabsIntent.Builder()
      .setToolbarColor(beaconColors.primaryColor)

  fun launchUrl(linkUri: String) {
    val customTabsIntent = tabsBuilder.build()
    val launchUri = Uri.parse(linkUri)
    customTabsIntent.intent.apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      customTabsIntent.intent.putExtra(
          Intent.EXTRA_REFERRER,
          Uri.parse("android-app://${context.packageName}")
      )
    }
    customTabsIntent.launchUrl(context, launchUri)
  }
}
