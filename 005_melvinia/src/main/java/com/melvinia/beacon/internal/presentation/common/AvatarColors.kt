package com.melvinia.beacon.internal.presentation.common

/**
 * Colours of an avatar that shows initials: the theme's primary colour as the disc, with the
 * toolbar text colour chosen for it as the text.
 */
internal class AvatarColors(private val colors: PageState) {

    fun backgroundColor(): Int = colors.pageSize

    fun textColor(): Int = colors.page
}
